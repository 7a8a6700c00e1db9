/*
 * Keeps a row of tabs in step with a ViewPager: setViewPager builds one equal-width tab per
 * adapter page and takes the pager's page-change listener. That listener stores the current page
 * and scroll fraction, redraws, and forwards each callback to an optional delegate. onDraw slides
 * the indicator between neighbouring tabs from that shared state, and when paging settles the
 * strip scrolls to centre the current tab.
 */
package org.gl.android.customview.viewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab row for a ViewPager: one tab per page titled by the adapter's getPageTitle, an indicator
 * line under the current tab that follows the paging, and a tap on a tab selects its page.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
	private static final int INDICATOR_COLOR = 0xff29a3e6;
	private static final int UNDERLINE_COLOR = 0x1a000000;
	private static final int TEXT_COLOR = 0xff666666;

	/**
	 * The only child of the scroll view; child i is the tab of page i.
	 */
	private LinearLayout tabsContainer;
	private ViewPager pager;
	/**
	 * Gets each pager callback after the strip has updated itself, since the strip holds the
	 * pager's single listener slot.
	 */
	private ViewPager.OnPageChangeListener delegatePageListener;
	private Paint rectPaint = new Paint();
	private int currentPosition = 0;
	/**
	 * Fraction, from 0 up to 1, of the way from currentPosition towards the next page.
	 */
	private float currentPositionOffset = 0f;
	private int indicatorHeight;
	private int underlineHeight;
	private int tabPadding;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The tabs have width 0 and weight 1, so the container must fill the strip's width for
		// them to share it.
		setFillViewport(true);
		// A ViewGroup skips onDraw by default; without this neither line is drawn.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		float density = getResources().getDisplayMetrics().density;
		indicatorHeight = (int) (3 * density);
		underlineHeight = (int) (1 * density);
		tabPadding = (int) (16 * density);
	}

	/**
	 * The pager's adapter must be set before this call, as notifyDataSetChanged reads it.
	 */
	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// Replaces any listener set on the pager earlier; callers hook in through
		// setOnPageChangeListener instead.
		pager.setOnPageChangeListener(new PageListener());
		notifyDataSetChanged();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.delegatePageListener = listener;
	}

	private void notifyDataSetChanged() {
		tabsContainer.removeAllViews();
		int count = pager.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			addTab(i, pager.getAdapter().getPageTitle(i));
		}
		// Puts the indicator under the shown page before any scroll callback arrives.
		currentPosition = pager.getCurrentItem();
		invalidate();
	}

	private void addTab(final int position, CharSequence title) {
		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setTextColor(TEXT_COLOR);
		tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tab.setPadding(tabPadding, 0, tabPadding, 0);
		tab.setFocusable(true);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(position);
			}
		});
		// Width 0 with weight 1 gives every tab an equal share of the container.
		tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
	}

	private void scrollToChild(int position) {
		View tab = tabsContainer.getChildAt(position);
		if (tab != null) {
			// Centres the tab: with its left at 300, width 100 and a strip 400 wide, scrollX
			// becomes 150; HorizontalScrollView clamps this to its scroll range.
			scrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With no pager or an empty adapter there is no tab to index.
		if (tabsContainer.getChildCount() == 0) {
			return;
		}
		int height = getHeight();
		View currentTab = tabsContainer.getChildAt(currentPosition);
		float lineLeft = currentTab.getLeft();
		float lineRight = currentTab.getRight();
		// Interpolates towards the next tab: tab 0 at 0..100, tab 1 at 100..250 and offset 0.5
		// give 50..175. The last tab has no next one.
		if (currentPositionOffset > 0f && currentPosition < tabsContainer.getChildCount() - 1) {
			View nextTab = tabsContainer.getChildAt(currentPosition + 1);
			lineLeft += currentPositionOffset * (nextTab.getLeft() - lineLeft);
			lineRight += currentPositionOffset * (nextTab.getRight() - lineRight);
		}
		rectPaint.setColor(UNDERLINE_COLOR);
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, rectPaint);
		rectPaint.setColor(INDICATOR_COLOR);
		canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, rectPaint);
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// The pager reports the left page of the two in view and how far it has moved past it.
			currentPosition = position;
			currentPositionOffset = positionOffset;
			invalidate();
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				// Recentres only once paging has settled, using the pager's current item.
				scrollToChild(pager.getCurrentItem());
			}
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			currentPosition = position;
			// Clears any leftover fraction so the indicator lands fully on the selected tab.
			currentPositionOffset = 0f;
			invalidate();
			if (delegatePageListener != null) {
				delegatePageListener.onPageSelected(position);
			}
		}
	}
}
