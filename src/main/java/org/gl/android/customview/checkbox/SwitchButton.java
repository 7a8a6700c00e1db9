/*
 * Draws a two-state switch entirely in onDraw from isChecked(): a green or grey rounded track and
 * a white thumb at the right or left end. Clicks reach setChecked through CompoundButton's toggle.
 */
package org.gl.android.customview.checkbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch: a rounded track with a round thumb at the left (off) or right (on). A click
 * toggles it.
 */
public class SwitchButton extends CompoundButton {
	private static final int COLOR_ON = 0xff4cd964;
	private static final int COLOR_OFF = 0xffcccccc;

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mRect = new RectF();
	private float mDensity;

	public SwitchButton(Context context) {
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = getResources().getDisplayMetrics().density;
		setClickable(true);
		setFocusable(false);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// The look depends only on isChecked(), so each state change must redraw; toggle() also
		// comes through here.
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for 52x30 dp; resolveSize lets an EXACTLY spec replace this and an AT_MOST spec cap
		// it.
		int width = resolveSize((int) (52 * mDensity), widthMeasureSpec);
		int height = resolveSize((int) (30 * mDensity), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		float r = h / 2;
		mRect.set(0, 0, w, h);
		mPaint.setColor(isChecked() ? COLOR_ON : COLOR_OFF);
		canvas.drawRoundRect(mRect, r, r, mPaint);
		float border = 2 * mDensity;
		// The thumb centre sits one radius from an end: on a 104x60 px view at density 2, r is 30,
		// so cx is 74 when checked and 30 otherwise, and the thumb radius is 30-4=26.
		float cx = isChecked() ? w - r : r;
		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(cx, r, r - border, mPaint);
	}
}
