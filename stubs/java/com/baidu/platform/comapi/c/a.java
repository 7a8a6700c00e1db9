// Stand-in for the Baidu map SDK: c.a, the SDK's usage statistics (records nothing).
package com.baidu.platform.comapi.c;

public class a {
	private static final a INSTANCE = new a();

	public static a a() {
		return INSTANCE;
	}

	public void a(String key, String value) {
	}

	public void a(String event) {
	}
}
