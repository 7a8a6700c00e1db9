package org.gl.android.customview.progressview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress view: a rim with a bar arc of progress degrees (0..360) and the percentage in the
 * middle (none at 0), or, while spinning, a bar segment (or with scan spin a filled sector) turning round.
 */
public class ProgressWheel extends View {
	private static final int BAR_COLOR = 0xff29a3e6;
	private static final int RIM_COLOR = 0x44000000;
	private static final int SCAN_COLOR = 0x6629a3e6;
	private static final int TEXT_COLOR = 0xff333333;
	private static final int BAR_LENGTH = 60;
	private static final int SPIN_SPEED = 6;
	private static final int DELAY_MILLIS = 20;

	private Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mScanPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mBounds = new RectF();
	private float mBarWidth;

	/** Degrees of progress, or the start angle of the turning segment while spinning. */
	private volatile int progress = 0;
	private volatile boolean isSpinning = false;
	private boolean isScanSpin = false;

	public ProgressWheel(Context context) {
		this(context, null);
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mBarWidth = 8 * density;
		mBarPaint.setColor(BAR_COLOR);
		mBarPaint.setStyle(Paint.Style.STROKE);
		mBarPaint.setStrokeWidth(mBarWidth);
		mRimPaint.setColor(RIM_COLOR);
		mRimPaint.setStyle(Paint.Style.STROKE);
		mRimPaint.setStrokeWidth(mBarWidth);
		mScanPaint.setColor(SCAN_COLOR);
		mTextPaint.setColor(TEXT_COLOR);
		mTextPaint.setTextSize(18 * density);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Starts turning; the view redraws itself until stopSpinning.
	 */
	public void spin() {
		isSpinning = true;
		postInvalidate();
	}

	public synchronized void stopSpinning() {
		isSpinning = false;
		progress = 0;
		postInvalidate();
	}

	/**
	 * Scan spin turns a filled sector instead of a bar segment.
	 */
	public void setIsScanSpin(boolean isScanSpin) {
		this.isScanSpin = isScanSpin;
		postInvalidate();
	}

	/**
	 * One degree more progress; may be called from any thread.
	 */
	public synchronized void incrementProgress() {
		isSpinning = false;
		progress++;
		if (progress > 360) {
			progress = 0;
		}
		postInvalidate();
	}

	public synchronized void resetCount() {
		progress = 0;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float half = mBarWidth / 2;
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
		mBounds.set(left + half, top + half, left + size - half, top + size - half);
		canvas.drawArc(mBounds, 360, 360, false, mRimPaint);
		if (isSpinning) {
			if (isScanSpin) {
				canvas.drawArc(mBounds, progress - 90, BAR_LENGTH, true, mScanPaint);
			} else {
				canvas.drawArc(mBounds, progress - 90, BAR_LENGTH, false, mBarPaint);
			}
			synchronized (this) {
				if (isSpinning) {
					progress = (progress + SPIN_SPEED) % 360;
				}
			}
			postInvalidateDelayed(DELAY_MILLIS);
		} else {
			canvas.drawArc(mBounds, -90, progress, false, mBarPaint);
			if (progress == 0) {
				return;
			}
			String text = (progress * 100 / 360) + "%";
			float y = mBounds.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
			canvas.drawText(text, mBounds.centerX(), y, mTextPaint);
		}
	}
}
