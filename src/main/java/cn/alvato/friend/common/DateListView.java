/*
 * Draws the labels in equal vertical slots and maps a touch's y position to a slot index. mChoose
 * links touch and drawing: onTouchEvent sets it and reports the label, onDraw colours and bolds
 * that slot, and lifting the finger resets it to -1.
 */
package cn.alvato.friend.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * The vertical index bar beside a friend list: the given labels ("#", "A".."Z") one under the
 * other; touching or sliding over a label reports it to the listener.
 */
public class DateListView extends View {
	private String[] mLetters;
	private float mTextSize;
	private Paint mPaint = new Paint();
	private int mChoose = -1;
	private boolean mTouched;
	private OnTouchingLetterChangedListener mListener;

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}

	/**
	 * textSize is in scaled pixels.
	 */
	public DateListView(Context context, String[] letters, int textSize) {
		super(context);
		mLetters = letters;
		// Example: 12 sp at scaledDensity 2 gives 24 px.
		mTextSize = textSize * context.getResources().getDisplayMetrics().scaledDensity;
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(mTextSize);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) (mTextSize * 1.6f) + getPaddingLeft() + getPaddingRight();
		// Example: 27 labels at 24 px ask for 24 × 1.3 × 27 = 842 px plus padding.
		int height = (int) (mTextSize * 1.3f * mLetters.length) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mTouched) {
			canvas.drawColor(Color.parseColor("#40000000"));
		}
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		float single = (float) height / mLetters.length;
		float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		for (int i = 0; i < mLetters.length; i++) {
			mPaint.setColor(i == mChoose ? Color.parseColor("#3399ff") : Color.GRAY);
			mPaint.setFakeBoldText(i == mChoose);
			float y = getPaddingTop() + single * i + (single + mTextSize) / 2f - mPaint.descent() / 2f;
			canvas.drawText(mLetters[i], x, y, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Example: height 540 with 27 labels and y 100 gives 100 / 540 × 27 = 5, the sixth label,
		// "E" for "#", "A".."Z". A y just above the top gives a value between -1 and 0, which the
		// cast truncates to 0. A y further above gives a negative index, which is ignored.
		int index = height <= 0 ? -1
				: (int) ((event.getY() - getPaddingTop()) / height * mLetters.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			mTouched = true;
			// The listener is called only when the slot changes, so sliding within one label
			// reports it once.
			if (index != mChoose && index >= 0 && index < mLetters.length) {
				mChoose = index;
				if (mListener != null) {
					mListener.onTouchingLetterChanged(mLetters[index]);
				}
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouched = false;
			mChoose = -1;
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
