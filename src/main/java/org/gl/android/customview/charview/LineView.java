/*
 * Draws one or more integer series as a line chart over a grid with six y labels, and shows the
 * values under the finger while dragging. initValue must run first: it sets the plot geometry,
 * labels and the Paint, and onDraw draws nothing while paint is null. Touch moves write x, y,
 * index, title and content into the shared mDetailPopuWindow and invalidate. onDraw then either
 * sends per-series values to an onShowDetailInfo listener or, with no listener, draws the values
 * on the canvas. A SoundPool click plays whenever the touched index changes, if sound effects were
 * enabled.
 */
package org.gl.android.customview.charview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.alvato.carbox.R;

public class LineView extends View {
	private int xPoint = 0;//坐标系原点x坐标
	private int yPoint = 0;//坐标系原点y坐标
	/**
	 * Defaults are in dp and become pixels in the constructor; initValue then overwrites lengths
	 * and scales from the given size.
	 */
	private int xLengh = 240;//坐标系x轴的长度
	private int yLengh = 320;//坐标系y轴的长度
	/**
	 * Pixel gap between consecutive data points on x, and between consecutive y labels.
	 */
	private float xScale = 24;//x刻度间隔
	private int yScale = 25;//y刻度间隔
	/**
	 * Last touch coordinates from onTouchEvent.
	 */
	private float x_current;
	private float y_current;

	/**
	 * Margin on every side of the plot; the origin sits at (widthBorder, height - widthBorder).
	 */
	private int widthBorder = 40;
	/**
	 * One array per series, possibly of different lengths; array index is the x position.
	 */
	private int[][] dataArray;//线条上点的集合
	private String[] xLableArray;//x轴坐标集合
	/**
	 * Six evenly spaced values from 0 to the data maximum; the last one is the value mapped to the
	 * top of the plot.
	 */
	private float[] yLableArray;//y轴坐标集合

	SoundPool sound;
	private boolean isSoundEnable = false;
	private int sound_climb;
	private Paint paint;

 
 

 

	/**
	 * Colours by series index; series beyond the sixth are drawn red in onDraw.
	 */
	public int[] defaultLineColor = new int[] {
		0xff29a3e6,
	    0xfff4bb6a,
		0xff19c8d9,
		0xff73ca01,
		0xff1aadc1,
		0xFFcccccc
	};
	/**
	 * Index handled at the last detail draw; -1 makes the next draw treat any index as new.
	 */
	private int last_drawDetal_x =-1;
	private float textSize = 6;
	private int textPaddingLeft = 24;

	/**
	 * Mirrors the flag into isSoundEnable, which gates every sound.play call; until this is called
	 * with true, no sound plays.
	 */
	@Override
	public void setSoundEffectsEnabled(boolean soundEffectsEnabled) {	
		super.setSoundEffectsEnabled(soundEffectsEnabled);
		isSoundEnable = soundEffectsEnabled;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Only recreates the pool after onDetachedFromWindow has released it; the constructor
		// already made one for the first attach.
		if (sound == null) {
			sound = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
			sound_climb = sound.load(getContext(), R.raw.knock, 1);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (sound != null) {
			// Nulling the field makes the draw-time null checks skip playing and lets a later
			// attach rebuild the pool.
			sound.release();
			sound = null;
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Creates the sound pool and the shared popup state, and converts dp and sp defaults to
	 * pixels; e.g. widthBorder 40 dp at density 2 becomes 80 px.
	 */
	public LineView(Context context) {
		super(context);
		sound = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);// 第一个参数为同时播放数据流的最大个数，第二数据流类型，第三为声音质量
        sound_climb = sound.load(context, R.raw.knock, 1);
		
		mDetailPopuWindow = new DetailPopuWindow();
		mDetailPopuWindow.setShow(true);

		if (this.getBackground() == null)
			this.setBackgroundColor(getResources().getColor(R.drawable.white_trand));

		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		xLengh = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, xLengh, dm);
		yLengh = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, yLengh, dm);
		// The int cast drops fractional pixels.
		xScale = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, xScale, dm);
		yScale = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, yScale, dm);
		widthBorder = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthBorder, dm);
		textPaddingLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textPaddingLeft, dm);

		textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, dm);
	}

	/**
	 * Returns early on null or no series, and also when every series is empty; in that case paint
	 * stays null and nothing is drawn.
	 */
	public void initValue(int screenWidth, int ScreenHeight, int[]... dataArray) {
		if (dataArray == null || dataArray.length <= 0)
			return;
		this.dataArray = dataArray;
		xPoint = 0;
		yPoint = 0;

		// E.g. width 480, height 320, border 40 gives origin (40, 280), xLengh 400 and yLengh 240.
		xPoint += widthBorder + 0;
		yPoint = ScreenHeight - widthBorder;
		xLengh = screenWidth - 2 * widthBorder;
		yLengh = ScreenHeight - 2 * widthBorder;

		// The longest series sets the number of x positions and labels.
		int dataArrayLength = 0;
		for (int i = 0; i < dataArray.length; i++) {
			if (dataArray[i].length > dataArrayLength)
				dataArrayLength = dataArray[i].length;
		}
		if (dataArrayLength == 0)
			return;
		xLableArray = new String[dataArrayLength];
		// Integer division; e.g. 400 px over 7 points gives 57, so the last point lands at 40 +
		// 57*6 = 382.
		xScale = xLengh / dataArrayLength;
		// Starts at 0, so negative values never raise the maximum.
		int maxY = 0;
		for (int i = 0; i < xLableArray.length; i++) {
			xLableArray[i] = i + "";

			for (int j = 0; j < dataArray.length; j++) {
				if (i >= dataArray[j].length) {
					continue;
				}
				if (dataArray[j][i] > maxY)
					maxY = dataArray[j][i];
			}
		}
		// Five equal intervals between the six labels, truncated to whole pixels.
		yScale = yLengh / 5;
		yLableArray = new float[6];

		// E.g. maxY 250 gives labels 0, 50, 100, 150, 200, 250.
		float offset = maxY / 5.0f;
		for (int i = 0; i < 6; i++) {
			yLableArray[i] = offset * i;
		}
		// One holder per series, filled in drawDetailPopuWindow and passed to the listener.
		this.details = new DetailPopuWindow[dataArray.length];
		for (int i = 0; i < dataArray.length; i++) {
			this.details[i] = new DetailPopuWindow();

		}
		 paint = new Paint();
		paint.setTextSize(textSize);
		// Resets the marker to the origin and forces the next listener update.
		mDetailPopuWindow.x = xPoint;
		mDetailPopuWindow.show = true;
		last_drawDetal_x =-1;
	}
 

 

	private DetailPopuWindow[] details;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (paint == null)
			return;
		 
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
 
		paint.setColor(0xffffFFFF);
		paint.setTextSize(textSize);
		paint.setColor(0xffffFFFF);
		paint.setStrokeWidth(1);

		// Label i sits yScale*i px above the origin; e.g. yScale 48 and i = 2 give 96 px.
		for (int i = 0; yLableArray != null && i < yLableArray.length; i++) {
			paint.setColor(0xffffFFFF);
			paint.setStrokeWidth(1);

			canvas.drawLine(xPoint, yPoint - yScale * i, xPoint + 3, yPoint - yScale * i, paint);

String text;	
// Any float above 10 has a string of at least four characters, so labels above 10 print with no
// decimals (50.0 gives "50") and others with two (5.0 gives "5.00").
if(yLableArray[i]>10 && String.valueOf(yLableArray[i]).length()>2)
	text = String.format("%.0f", yLableArray[i]);
else
	text = String.format("%.2f", yLableArray[i]);
	canvas.drawText(text, xPoint - textPaddingLeft, yPoint - yScale * i + 3, paint);

			// A thin full-width line at the label, then three grey lines at quarters of yScale
			// below it; e.g. yScale 48 gives offsets 12, 24 and 36. The i == 0 row is skipped so
			// nothing is drawn below the x axis.
			paint.setStrokeWidth(0.5f);
			canvas.drawLine(xPoint, yPoint - yScale * i, xPoint + xLengh, yPoint - yScale * i, paint);
			paint.setColor(0xffe3e3e3);//灰色 
			if (i != 0) {
				for (int j = 1; j < 4; j++) {
					canvas.drawLine(xPoint, yPoint - yScale * i + ((yScale / 4) * j), xPoint + xLengh, yPoint - yScale * i + ((yScale / 4) * j), paint);
				}
			}
		}

		for (int i = 0; i < dataArray.length; i++) {
			paint.setColor(i > defaultLineColor.length - 1 ? 0xffff0000 : defaultLineColor[i]);
			paint.setStrokeWidth(2);
			drawDataLine(canvas, dataArray[i]);
		}
		drawDetailPopuWindow(canvas);

	}

	/**
	 * Point i is drawn at xPoint + xScale*i and joined to point i+1. A value whose pixel y is
	 * exactly 0 loses its dot and outgoing segment, but the segment from the previous point still
	 * reaches it.
	 */
	private void drawDataLine(Canvas canvas, int[] lineDataArray) {
		for (int i = 0; lineDataArray != null && i < lineDataArray.length; i++) {
			int ydata = getYDataPoint(lineDataArray[i]);
			if (ydata == 0) {
				continue;
			}
			canvas.drawCircle(xPoint + xScale * i, ydata, 2, paint);

			if (lineDataArray.length > i + 1) {
				canvas.drawLine(xPoint + xScale * i, getYDataPoint(lineDataArray[i]),
						xPoint + xScale * (i + 1), getYDataPoint(lineDataArray[i + 1]), paint);
			}
		}
	}
 
	 
	/**
	 * 触摸时显示当前x位置上所有数据源的数据
	 * 
	 * @param canvas
	 */
	private void drawDetailPopuWindow(Canvas canvas) {
 
		// With a listener, a vertical marker is drawn and the listener gets per-series values;
		// without one, the values are drawn on the canvas near the finger.
		if (monShowDetailInfo != null && mDetailPopuWindow.isShow()) {
			if (mDetailPopuWindow.x >= xPoint && mDetailPopuWindow.x < xPoint + xLengh) {
				paint.setColor(Color.argb(255, 18, 158, 204));
				paint.setStrokeWidth(2);
				// The marker extends 18 px past the plot at the top and bottom.
				canvas.drawLine(mDetailPopuWindow.x, (yPoint) + 3 * 6, mDetailPopuWindow.x, (yPoint - yLengh) - 3 * 6, paint);
				paint.setStrokeWidth(1);
				// Only a changed index refreshes the holders, plays the sound and calls the
				// listener, so redraws at the same column repeat none of these.
				if (last_drawDetal_x != mDetailPopuWindow.index) {
					if (isSoundEnable && sound != null)
						sound.play(sound_climb, 1, 1, 0, 0, 1);
					for (int i = 0; i < details.length; i++) {
						// A series shorter than the touched index reports "?".
						if (mDetailPopuWindow.index < dataArray[i].length)
							details[i].setContent(dataArray[i][mDetailPopuWindow.index] + "");
						else
							details[i].setContent("?");
						details[i].setTitle(this.mDetailPopuWindow.title);
						// Clamps the shared index to the last x label so every holder carries a
						// valid column.
						mDetailPopuWindow.index = mDetailPopuWindow.index > xLableArray.length - 1 ? xLableArray.length - 1 : mDetailPopuWindow.index;
						details[i].index = mDetailPopuWindow.index;
						
					}
					monShowDetailInfo.showDetailInfo(details);
				}
				last_drawDetal_x = mDetailPopuWindow.index;
			}
		} else if (mDetailPopuWindow.isShow()) {
			// The text is drawn 18 px below y, and the circle's radius and alpha are random on
			// each draw.
			int y = mDetailPopuWindow.y;
			paint.setTextSize(16 * 2);
			int x = mDetailPopuWindow.x;
			canvas.drawText(this.mDetailPopuWindow.getTitle() + "", mDetailPopuWindow.x, y, paint);

			canvas.drawText(xLengh + "", xLengh, y + 3 * 6, paint);
			double temp = Math.random();
			paint.setAlpha((int) (255 * (1 - temp)));
			paint.setStrokeWidth((float) Math.random() * 10);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawCircle(mDetailPopuWindow.x, y, (float) (temp * 20), paint);
			paint.setAlpha(255);
			paint.setStrokeWidth(1);

			paint.setColor(Color.argb(255, 161, 199, 57));
			paint.setTextSize(24 * 2);

			// Moves the content left by its own width plus 20 and up 40 px when it would pass
			// xLengh; e.g. x 390 with xLengh 400.
			if (x + 20 > xLengh) {
				x -= 20;
				x -= paint.measureText(mDetailPopuWindow.getContent());
				y -= 20 * 2;
			}
			canvas.drawText(mDetailPopuWindow.getContent() + "", x + 20, y + 3 * 6, paint);
			paint.setColor(Color.argb(255, 18, 158, 204));
			paint.setStrokeWidth(2);
			// Links the touch point to the first series' point at that index, only when the index
			// is inside that series.
			if (mDetailPopuWindow.index < dataArray[0].length)
				canvas.drawLine(mDetailPopuWindow.x, mDetailPopuWindow.y, xPoint + xScale * mDetailPopuWindow.index, getYDataPoint((dataArray[0][mDetailPopuWindow.index])), paint);
			paint.setStrokeWidth(1);

			if(last_drawDetal_x != mDetailPopuWindow.index && isSoundEnable && sound != null)
				sound.play(sound_climb, 1, 1, 0, 0, 1);
			last_drawDetal_x = mDetailPopuWindow.index;

 
		}
	}


	/**
	 * Passing null puts the view back into on-canvas display.
	 */
	public void setOnShowDetailInfo(onShowDetailInfo monShowDetailInfo) {
		this.monShowDetailInfo = monShowDetailInfo;
	}

	/**
	 * Receives one holder per series carrying content, title and clamped index.
	 */
	public interface onShowDetailInfo {
		public void showDetailInfo(DetailPopuWindow... date);
	}

	onShowDetailInfo monShowDetailInfo;
	 
	DetailPopuWindow mDetailPopuWindow;

	/**
	 * Mutable state shared by touch handling and drawing; x and y are the touch position, and show
	 * gates all detail drawing.
	 */
	public class DetailPopuWindow {
		public String title = "";
		public int index;
		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String content = "0";
		int x;
		int y;
		boolean show;

		public boolean isShow() {
			return show;
		}

		public void setShow(boolean show) {
			this.show = show;
		}

	}

	/**
	 * Maps a value linearly onto the plot; e.g. origin 280, yLengh 240, top label 250 and data 125
	 * give 280 - 0.5*240 = 160. Values above the top label land above the plot.
	 */
	private int getYDataPoint(int data) { 
		int y = (int) (yPoint - (data / (float) yLableArray[yLableArray.length - 1]) * yLengh);
		return y;
	}

	/**
	 * Always consumes the event. A down shows the popup, and a move updates position, title,
	 * content and index and redraws. Any other action, such as up or cancel, hides the popup
	 * without a redraw.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			
	        x_current = event.getX(); 
	        y_current = event.getY();
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_DOWN:
				
				break;
			case MotionEvent.ACTION_DOWN:
				mDetailPopuWindow.setShow(true);
				break;
			case MotionEvent.ACTION_MOVE:
				mDetailPopuWindow.x = (int) x_current;
				// Raises the popup half the plot height above the finger.
				mDetailPopuWindow.y = (int) y_current - yLengh / 2;
				// An index past the label or first-series length throws; the title is cleared and
				// the content keeps its old value.
				try {
					mDetailPopuWindow.setTitle(xLableArray[getIndexFromDataArray(x_current, y_current)] + "");
					mDetailPopuWindow.setContent(dataArray[0][getIndexFromDataArray(x_current, y_current)] + "");
				} catch (Exception e) {
					e.printStackTrace();
					mDetailPopuWindow.setTitle("");
				}
				mDetailPopuWindow.index = getIndexFromDataArray(x_current, y_current);
				invalidate();
				break;
			default:
				mDetailPopuWindow.setShow(false);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

 

	 

	/**
	 * Floors (x - xPoint) / xScale; e.g. x 154, xPoint 40, xScale 57 give 2. Touches at or left of
	 * the origin give 0. The upper end is not clamped here; drawDetailPopuWindow guards or clamps
	 * it.
	 */
	private int getIndexFromDataArray(float x_current2, float y_current2) {
		if (dataArray == null || (x_current2 - xPoint <= 0))
			return 0;
		return (int) ((x_current2 - xPoint) / xScale);
	}

}
