/*
 * Draws the rows of a timed script as centred lines, keeping the current row in the middle.
 * seekLrcToTime may come from any thread and is re-posted to the main looper. It picks the last
 * row whose time has passed, tells the listener, and fires onLrcFinish only once until setLrc or
 * reset clears mFinished. onDraw moves mOffset toward the current row a fraction per frame and
 * keeps invalidating until it arrives, which produces the scroll.
 */
package cn.alvato.carbox.ui.car.scan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * Shows the scan script as scrolling lines: the current row sits in the middle, highlighted, and
 * the view eases to the next row when the time moves on.
 */
public class LrcView extends View implements ILrcView {
	private static final int COLOR_NORMAL = 0xFF9A9A9A;
	private static final int COLOR_HIGHLIGHT = 0xFF2A9DF4;

	private List<LrcRow> mRows;
	private LrcViewListener mListener;
	/**
	 * -1 means no row has been reached yet; onDraw then centres row 0 without highlighting it.
	 */
	private int mCurRow = -1;
	private boolean mFinished;
	/**
	 * The row drawn at the middle; it moves toward mCurRow a step per frame.
	 */
	private float mOffset;

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mTextSize;
	private float mHighlightTextSize;
	private float mLineHeight;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public LrcView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float scaled = context.getResources().getDisplayMetrics().scaledDensity;
		mTextSize = 15 * scaled;
		mHighlightTextSize = 17 * scaled;
		// Lines are spaced at twice the normal text size. With a scaledDensity of 2, the text is
		// 30 px and lines sit 60 px apart.
		mLineHeight = mTextSize * 2;
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	public void setLrc(List<LrcRow> rows) {
		mRows = rows;
		mCurRow = -1;
		mOffset = 0;
		mFinished = false;
		invalidate();
	}

	@Override
	public void setListener(LrcViewListener listener) {
		mListener = listener;
	}

	@Override
	public void reset() {
		mCurRow = -1;
		mOffset = 0;
		mFinished = false;
		invalidate();
	}

	@Override
	public void seekLrcToTime(final long time) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					seekLrcToTime(time);
				}
			});
			return;
		}
		if (mRows == null || mRows.size() == 0) {
			if (!mFinished) {
				mFinished = true;
				if (mListener != null) {
					mListener.onLrcFinish(0, null);
				}
			}
			return;
		}
		// The scan assumes rows are sorted by time and stops at the first later row. A time before
		// the first row leaves index at -1, so nothing changes.
		int index = -1;
		for (int i = 0; i < mRows.size(); i++) {
			if (mRows.get(i).getTime() <= time) {
				index = i;
			} else {
				break;
			}
		}
		// Seeking to the same row again neither redraws nor calls onLrcSeeked again.
		if (index >= 0 && index != mCurRow) {
			mCurRow = index;
			invalidate();
			if (mListener != null) {
				mListener.onLrcSeeked(index, mRows.get(index));
			}
		}
		int last = mRows.size() - 1;
		// The finish check is separate from the row change, so it still fires when the last row
		// was already current.
		if (!mFinished && time >= mRows.get(last).getTime()) {
			mFinished = true;
			if (mListener != null) {
				mListener.onLrcFinish(last, mRows.get(last));
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mRows == null || mRows.size() == 0) {
			return;
		}
		float target = Math.max(mCurRow, 0);
		if (Math.abs(target - mOffset) > 0.01f) {
			// Each frame covers 20% of the remaining gap. Going from 0 to 1, mOffset runs 0.2,
			// 0.36, 0.488, and so on, until it is within 0.01 and snaps to the target.
			mOffset += (target - mOffset) * 0.2f;
			invalidate();
		} else {
			mOffset = target;
		}
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		for (int i = 0; i < mRows.size(); i++) {
			float y = centerY + (i - mOffset) * mLineHeight;
			// Rows more than one line height outside the view are skipped.
			if (y < -mLineHeight || y > getHeight() + mLineHeight) {
				continue;
			}
			boolean current = i == mCurRow;
			mPaint.setTextSize(current ? mHighlightTextSize : mTextSize);
			mPaint.setColor(current ? COLOR_HIGHLIGHT : COLOR_NORMAL);
			mPaint.setFakeBoldText(current);
			// rows fade out toward the top and bottom edges
			float distance = Math.abs(y - centerY) / Math.max(centerY, 1);
			// Alpha falls linearly with the distance from the centre and stops at 20%, so a row at
			// the edge is drawn at about 51 of 255.
			mPaint.setAlpha((int) (255 * Math.max(0.2f, 1 - distance)));
			// Adding a third of the text size to the baseline places the glyphs roughly centred on
			// y.
			canvas.drawText(mRows.get(i).getContent(), centerX, y + mPaint.getTextSize() / 3, mPaint);
		}
	}
}
