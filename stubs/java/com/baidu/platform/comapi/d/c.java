// Stand-in for the Baidu map SDK: d.c, the SDK's system information (s() = the app's package name, unknown here).
package com.baidu.platform.comapi.d;

public class c {

	public static String s() {
		return "";
	}
}
