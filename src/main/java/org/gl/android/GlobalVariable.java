package org.gl.android;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;

/**
 * Application wide state: the application context and the activities registered for a common exit.
 */
public class GlobalVariable {
	public static Context applicationContext;

	private static GlobalVariable instance;
	private List<Activity> mActivities = new ArrayList<Activity>();

	public static GlobalVariable getInstance() {
		if (instance == null) {
			instance = new GlobalVariable();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		for (int i = mActivities.size() - 1; i >= 0; i--) {
			if (mActivities.get(i).isFinishing()) {
				mActivities.remove(i);
			}
		}
		mActivities.add(activity);
	}

	/**
	 * The last registered activity that is still running, or null.
	 */
	public Activity lastActivity() {
		for (int i = mActivities.size() - 1; i >= 0; i--) {
			if (!mActivities.get(i).isFinishing()) {
				return mActivities.get(i);
			}
		}
		return null;
	}

	/**
	 * Finishes every registered activity; the process keeps running.
	 */
	public void AppExit() {
		for (Activity activity : mActivities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		mActivities.clear();
	}
}
