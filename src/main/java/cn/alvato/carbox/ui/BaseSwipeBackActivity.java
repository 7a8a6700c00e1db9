package cn.alvato.carbox.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.widget.Toast;

import net.tsz.afinal.FinalDb;

/**
 * Base of the secondary screens: a swipe from the left edge to the right finishes the screen,
 * unless setSwipeBackEnable(false) was called. Adds no content, so subclasses may still call
 * requestWindowFeature before super.onCreate.
 */
public class BaseSwipeBackActivity extends FragmentActivity {
	private static final int EDGE_SIZE = 20;// dp

	protected FinalDb mFinalDb;

	private boolean mSwipeBackEnable = true;
	private boolean mTracking = false;
	private float mDownX;
	private float mDownY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFinalDb = FinalDb.create(this, "carbox.db");
	}

	public void setSwipeBackEnable(boolean enable) {
		mSwipeBackEnable = enable;
	}

	public void showErr(String err) {
		Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mSwipeBackEnable) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = ev.getY();
				mTracking = mDownX < EDGE_SIZE * getResources().getDisplayMetrics().density;
				break;
			case MotionEvent.ACTION_UP:
				if (mTracking) {
					mTracking = false;
					float dx = ev.getX() - mDownX;
					float dy = Math.abs(ev.getY() - mDownY);
					// 从左边缘向右滑过三分之一屏宽，关闭当前界面
					if (dx > getWindow().getDecorView().getWidth() / 3 && dy < dx) {
						finish();
						return true;
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				mTracking = false;
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
