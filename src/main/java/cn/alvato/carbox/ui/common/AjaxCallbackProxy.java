package cn.alvato.carbox.ui.common;

import android.content.Context;

import cn.alvato.friend.common.CommonAjaxCallBack;

/**
 * Request callback with a loading dialog; the same as CommonAjaxCallBack.
 */
public class AjaxCallbackProxy<T> extends CommonAjaxCallBack<T> {

	public AjaxCallbackProxy(Context context) {
		super(context);
	}
}
