/*
 * Request callback that ties a loading dialog to one HTTP call. onStart shows the shared
 * CommonHelper progress dialog, and onSuccess or onFailure closes it; a failure also shows a toast
 * with the message. Only one dialog exists at a time, so when requests overlap, the first to
 * finish closes the dialog for all of them.
 */
package cn.alvato.friend.common;

import android.content.Context;
import android.widget.Toast;

import cn.alvato.carbox.R;

import net.tsz.afinal.http.AjaxCallBack;

/**
 * ajax公共回调处理
 */
public class CommonAjaxCallBack<T> extends AjaxCallBack<T> {
	private Context activity;

	public CommonAjaxCallBack(Context activity) {
		this.activity = activity;
	}

	@Override
	public void onStart() {
		CommonHelper.showProgress(activity);
		super.onStart();
	}

	/**
	 * progress
	 * 
	 * @param l
	 *            都文件大小
	 * @param t
	 *            当前读取文件大小
	 */
	@Override
	public void onLoading(long l, long t) {
		super.onLoading(l, t);
	}

	/**
	 * t 错误异常 strMsg 错误信息
	 */
	@Override
	public void onFailure(Throwable t, String strMsg) {
		super.onFailure(t, strMsg);
		Toast.makeText(activity,
				activity.getString(R.string.fail) + ":" + strMsg,
				Toast.LENGTH_SHORT).show();
		CommonHelper.closeProgress();
	}
/**
 * 关闭progress
 */
	@Override
	public void onSuccess(T t) {
		CommonHelper.closeProgress();
	}

}
