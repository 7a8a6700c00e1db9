// Stand-in for kobjects' Base64 (org.kobjects.base64, shipped with ksoap2), a library no registry serves: standard Base64 with a line break after every 60 characters.
package org.kobjects.base64;

public class Base64 {

	/**
	 * Standard alphabet with '=' padding; "\r\n" follows every 15 full groups (60 characters).
	 */
	public static String encode(byte[] data) {
		String plain = java.util.Base64.getEncoder().encodeToString(data);
		int fullChars = (data.length / 3) * 4;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < plain.length(); i += 60) {
			int end = Math.min(i + 60, plain.length());
			sb.append(plain, i, end);
			if (end - i == 60 && end <= fullChars) {
				sb.append("\r\n");
			}
		}
		return sb.toString();
	}

	/**
	 * Skips whitespace and control characters; other invalid characters throw.
	 */
	public static byte[] decode(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c > ' ') {
				sb.append(c);
			}
		}
		return java.util.Base64.getDecoder().decode(sb.toString());
	}
}
