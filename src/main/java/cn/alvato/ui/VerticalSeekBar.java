package cn.alvato.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical seek bar: progress 0..max from bottom to top, set by dragging the thumb.
 */
public class VerticalSeekBar extends View {
	private int mMax = 100;
	private int mProgress = 0;
	private OnSeekBarChangeListener mListener;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mThumbRadius;

	public interface OnSeekBarChangeListener {
		void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

		void onStartTrackingTouch(VerticalSeekBar seekBar);

		void onStopTrackingTouch(VerticalSeekBar seekBar);
	}

	public VerticalSeekBar(Context context) {
		this(context, null);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mThumbRadius = 10 * getResources().getDisplayMetrics().density;
	}

	public void setMax(int max) {
		mMax = max;
		if (mProgress > max) {
			mProgress = max;
		}
		invalidate();
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize((int) (mThumbRadius * 2) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize((int) (200 * getResources().getDisplayMetrics().density), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float top = getPaddingTop() + mThumbRadius;
		float bottom = getHeight() - getPaddingBottom() - mThumbRadius;
		float y = bottom - (bottom - top) * mProgress / (mMax > 0 ? mMax : 1);
		mPaint.setStrokeWidth(mThumbRadius / 3);
		mPaint.setColor(0xffcccccc);
		canvas.drawLine(cx, top, cx, y, mPaint);
		mPaint.setColor(0xff29a3e6);
		canvas.drawLine(cx, y, cx, bottom, mPaint);
		canvas.drawCircle(cx, y, mThumbRadius, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			getParent().requestDisallowInterceptTouchEvent(true);
			if (mListener != null) {
				mListener.onStartTrackingTouch(this);
			}
			trackTouch(event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			trackTouch(event.getY());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			trackTouch(event.getY());
			if (mListener != null) {
				mListener.onStopTrackingTouch(this);
			}
			break;
		}
		return true;
	}

	private void trackTouch(float y) {
		float top = getPaddingTop() + mThumbRadius;
		float bottom = getHeight() - getPaddingBottom() - mThumbRadius;
		float scale = bottom > top ? (bottom - y) / (bottom - top) : 0;
		int progress = Math.round(Math.max(0, Math.min(1, scale)) * mMax);
		if (progress != mProgress) {
			mProgress = progress;
			invalidate();
			if (mListener != null) {
				mListener.onProgressChanged(this, progress, true);
			}
		}
	}
}
