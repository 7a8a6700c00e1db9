/*
 * Shows the five guide drawables one per ViewPager page, only the last page's fragment getting the
 * "立即体验" text, and closes itself on a drag past the last page. The activity listens to its own
 * pager: onPageScrollStateChanged opens and closes a drag, while onPageScrolled and onPageSelected
 * mark whether that drag moved anything. A drag that starts and ends on the last page without any
 * movement finishes the activity.
 */
package cn.alvato.carbox.ui.more;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;

import cn.alvato.carbox.R;
import cn.alvato.carbox.ui.adapter.ImageFragment;

/**
 * 使用向导: the guide pictures one per page; the last page has a button that closes the guide,
 * and a swipe past the last page closes it too.
 */
public class GuideActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {
	private static final int[] GUIDES = { R.drawable.guide1, R.drawable.guide2,
			R.drawable.guide3, R.drawable.guide4, R.drawable.guide5 };

	private ViewPager mPager;
	private boolean mDragging = false;
	private boolean mMoved = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before setContentView, otherwise Android rejects
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new GuideAdapter(getSupportFragmentManager()));
		mPager.setOnPageChangeListener(this);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (state == ViewPager.SCROLL_STATE_DRAGGING) {
			mDragging = true;
			mMoved = false;
		} else if (state == ViewPager.SCROLL_STATE_IDLE) {
			// 在最后一页继续向左滑, 页面没有变化, 结束向导
			if (mDragging && !mMoved && mPager.getCurrentItem() == GUIDES.length - 1) {
				finish();
			}
			mDragging = false;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// A scroll reported at the last position does not count, so over-dragging page 4 of 0..4
		// leaves mMoved false, while dragging back to page 3 reports position 3 and sets it.
		if (position < GUIDES.length - 1) {
			mMoved = true;
		}
	}

	@Override
	public void onPageSelected(int position) {
		mMoved = true;
	}

	private class GuideAdapter extends FragmentPagerAdapter {

		public GuideAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return ImageFragment.newInstance(GUIDES[position],
					position == GUIDES.length - 1 ? "立即体验" : null);
		}

		@Override
		public int getCount() {
			return GUIDES.length;
		}
	}
}
