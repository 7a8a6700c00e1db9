// Stand-in for afinal's AjaxCallBack (net.tsz.afinal.http), a library no registry serves: the request callbacks FinalHttp calls on the main thread.
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

	public void onStart() {
	}

	/**
	 * @param count the reply's length in bytes (-1 when unknown)
	 * @param current the bytes read so far
	 */
	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, String strMsg) {
	}
}
