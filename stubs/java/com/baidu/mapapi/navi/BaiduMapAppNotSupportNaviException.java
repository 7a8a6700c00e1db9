// Stand-in for the Baidu map SDK: BaiduMapAppNotSupportNaviException, no Baidu map app able to navigate.
package com.baidu.mapapi.navi;

public class BaiduMapAppNotSupportNaviException extends RuntimeException {

	public BaiduMapAppNotSupportNaviException(String message) {
		super(message);
	}
}
