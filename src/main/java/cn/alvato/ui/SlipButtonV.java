/*
 * A vertical on/off slide switch drawn entirely from bitmaps. onTouch records the finger's
 * vertical position in NowY while OnSlip is set. On release or cancel it snaps to on or off by
 * which half of the background the position falls in, and it calls the listener only when the
 * state flips. onDraw then picks the background, the thumb position and the thumb and middle
 * bitmaps from NowY, OnSlip, NowChoose and the one-shot isChecked flag.
 */
package cn.alvato.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

//滑动控件
public class SlipButtonV extends View implements View.OnTouchListener
{
	private boolean NowChoose = false;// 记录当前按钮是否打开,true为打开,false为关闭
	private boolean OnSlip = false;// 记录用户是否在滑动
	private float DownY;//按下时的垂直坐标
	private float NowY;// 现在的垂直坐标
	private OnChangedListener ChgLsn;//更改事件的监听器
	private boolean isChgLsnOn = false;
	private Bitmap bg_on;// 开关打开时的背景图片
	private Bitmap bg_off;// 开关关闭时的背景图片
	private Bitmap slip_btn_on;// 开关正在打开时开关值图片
	private Bitmap slip_btn_off;// 开关正在关闭时开关值图片
	private Bitmap slip_mid_on;// 开关正在打开时中间值图片
	private Bitmap slip_mid_off;// 开关正在关闭时中间值图片
	private Rect Btn_On;// 打开按钮状态时的宽，高
	private Rect Btn_Off;// 关闭按钮状态时的宽，高
	private boolean isChecked;

    /**
     * Sets both the lasting state and the one-shot draw flag, then requests a redraw; the change
     * listener is not called from here.
     */
    public void setCheck(boolean check){
        isChecked = check;
        NowChoose = check;
        invalidate();
    }

	public SlipButtonV(Context context)
	{
		super(context);
		init();
	}

	private void init()
	{
	}

	public SlipButtonV(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public SlipButtonV(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	// 重绘
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		Matrix matrix = new Matrix();
		Paint paint = new Paint();
		float y;
		// The background depends on which half NowY lies in, and y is a provisional thumb top that
		// the code below may replace. For example, with a background 100 high and a thumb 40 high,
		// NowY 30 draws bg_off with y 10, and NowY 70 draws bg_on with y 80.
		if (NowY < (bg_on.getHeight() / 2))
		{// 滑动到前半段与后半段的背景不同,分成两部分设置，造成一种渐变的错觉
			y = NowY - slip_btn_on.getHeight() / 2;
			canvas.drawBitmap(bg_off, matrix, paint);// 画出关闭时的背景
		}
		else
		{
			y = bg_on.getHeight() - slip_btn_off.getHeight() / 2;
			canvas.drawBitmap(bg_on, matrix, paint);// 画出打开时的背景
		}
		// 当前手指在滑动，滑块随手指移动
		if (OnSlip)
		{
			// While dragging, the thumb follows the finger. Past the bottom it parks at the
			// background height minus half the thumb height, above the top at 0, and otherwise it
			// is centred on NowY.
			if (NowY >= bg_on.getHeight())// 如果滑出去了，按最大位置处理，松手后会回到起始位置
				y = bg_on.getHeight() - slip_btn_off.getHeight() / 2;
			else if (NowY < 0)
				y = 0;
			else
				y = NowY - slip_btn_on.getHeight() / 2;
		}
		else
		{
			// When not dragging, the position comes from the Rect fields: Btn_Off.top when on and
			// Btn_On.top when off. The on state also paints bg_on over the background drawn above.
			if (NowChoose)
			{// 根据当前的状态设置滑块的位置
				y = Btn_Off.top;
				canvas.drawBitmap(bg_on, matrix, paint);
			}
			else
			{
				y = Btn_On.top;
			}
		}
        // isChecked forces the on look for one draw only and is then cleared, so later draws
        // follow NowChoose; setCheck(false) leaves it false and forces nothing.
        if(isChecked){
                canvas.drawBitmap(bg_on, matrix, paint);
                y = Btn_Off.top;
                isChecked = !isChecked;
        }
		// 对滑块位置做限定
		if (y <= 0)
			y = (bg_on.getWidth() - slip_btn_on.getWidth()) / 2;
		else if (y >= bg_on.getHeight() - slip_btn_on.getHeight())
			y = bg_on.getHeight() - slip_btn_on.getHeight() - (bg_on.getWidth() - slip_btn_on.getWidth()) / 2;

		// After clamping, y of 0 or less becomes the horizontal side margin (background width 60
		// and thumb width 40 give 10). Past the bottom, the thumb sits that same margin above the
		// bottom edge. The half y lands in then picks the off or on thumb and middle bitmaps.
		if (y < (bg_on.getHeight() / 2))
		{// //根据滑块的位置画出相应的背景图片,造成渐变效果
			canvas.drawBitmap(slip_btn_off, (bg_on.getWidth() - slip_btn_on.getWidth()) / 2, y, paint);
			canvas.drawBitmap(slip_mid_off, (bg_on.getWidth() - slip_mid_off.getWidth()) / 2, (bg_on.getHeight() - slip_mid_off.getHeight()) / 2, paint);
		}
		else
		{
			canvas.drawBitmap(slip_mid_on, (bg_on.getWidth() - slip_mid_on.getWidth()) / 2, (bg_on.getHeight() - slip_mid_on.getHeight()) / 2, paint);
			canvas.drawBitmap(slip_btn_on, (bg_on.getWidth() - slip_btn_off.getWidth()) / 2, y, paint);
		}
	}

	// 触碰事件
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// 监听控件被触碰动作
		switch (event.getAction())
		{
			// MOVE only records the position; the invalidate at the end redraws with it.
			case MotionEvent.ACTION_MOVE:// 滑动
				NowY = event.getY();
				break;

			case MotionEvent.ACTION_DOWN:
				// A touch that starts right of or below the background's bounds is refused before
				// any drag state is set, and no redraw is requested.
				if (event.getX() > bg_on.getWidth() || event.getY() > bg_on.getHeight())
					return false;
				OnSlip = true;
				DownY = event.getY();
				NowY = DownY;
				break;

			case MotionEvent.ACTION_UP:// 松开
			{
				Log.d("slip button", "ACTION_UP");
				OnSlip = false;
				boolean LastChoose = NowChoose;
				// Release decides by the event's Y. With height 100 and thumb 40, releasing at 50
				// gives on and snaps NowY to 80; releasing at 30 gives off.
				if (event.getY() >= (bg_on.getHeight() / 2)){
					NowY = bg_on.getHeight() - slip_btn_on.getHeight() / 2;
					NowChoose = true;
				}else{
					// The off branch shifts NowY up by half the thumb height instead of snapping
					// it to a fixed point.
					NowY = NowY - slip_btn_on.getHeight() / 2;
					NowChoose = false;
				}
				// The listener fires only once one has been set and only when the state actually
				// changed.
				if (isChgLsnOn && (LastChoose != NowChoose)){
					ChgLsn.OnChanged(NowChoose);
				}
				break;
			}

			case MotionEvent.ACTION_CANCEL:
			{
				Log.d("slip button", "ACTION_CANCEL");
				OnSlip = false;
				boolean LastChoose = NowChoose;
				// Cancel decides from the last tracked NowY rather than from the event's own Y.
				if (NowY >= (bg_on.getHeight() / 2)){
					NowY = bg_on.getHeight() - slip_btn_on.getHeight() / 2;
					NowChoose = true;
				}else{
					NowY = NowY - slip_btn_on.getHeight() / 2;
					NowChoose = false;
				}
				if (isChgLsnOn && (LastChoose != NowChoose)){
					ChgLsn.OnChanged(NowChoose);
				}
				break;
			}
		}
		// Each action that reaches here ends with a redraw and returns true, which consumes the
		// gesture, so the rest of the gesture after DOWN keeps arriving.
		invalidate();
		return true;
	}

	// 为SlipButton绑定事件监听器
	public void SetOnChangedListener(OnChangedListener l)
	{
		isChgLsnOn = true;
		ChgLsn = l;
	}

	public interface OnChangedListener
	{
		void OnChanged(boolean CheckState);
	}

}
