/*
 * Lists the message alert types from MessageFlag in two groups, DescribeKey_4s keys then
 * DescribeKey_car keys, and switches a banner between two images as the user scrolls past the
 * first group. The ListView is sized to fit all its rows inside a ScrollView, and high holds the
 * scroll offset that onScrollListener compares against. Touch events and a Handler polling every 5
 * ms feed the scroll position to that listener.
 */
package cn.alvato.carbox.ui.message;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.MessageFlag;
import cn.alvato.carbox.ui.BaseSwipeBackActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.gl.android.customview.listview.ListViewUtil;

public class SettingWarnMessageActivity extends BaseSwipeBackActivity {
	ScrollView mScrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setTitle("消息提醒类型说明");
		setContentView(R.layout.activity_setting_warn_message);
		ListView listview = (ListView) findViewById(R.id.listView1);
		List<HashMap<String, ?>> data = new ArrayList<HashMap<String, ?>>();
		// If a MessageFlag lookup throws IllegalArgumentException, the rows added before it stay
		// and the list shows only those.
		try {

			for (String key : MessageFlag.DescribeKey_4s) {

				HashMap<String, Object> hm = new HashMap<String, Object>();
				hm.put("title", MessageFlag.getFlagDescribe(key));
				hm.put("icon", MessageFlag.getFlagIcon(key));
				hm.put("descrbeInfo", MessageFlag.getFlagDescribeInfo(key));
				hm.put("tag", R.drawable.gl_menu_ic_shop_c);
				data.add(hm);
			}
			for (String key : MessageFlag.DescribeKey_car) {
				HashMap<String, Object> hm = new HashMap<String, Object>();
				hm.put("title", MessageFlag.getFlagDescribe(key));
				hm.put("icon", MessageFlag.getFlagIcon(key));
				hm.put("descrbeInfo", MessageFlag.getFlagDescribeInfo(key));
				hm.put("tag", R.drawable.gl_menu_ic_car_c);
				data.add(hm);
			}
		} catch (IllegalArgumentException e) {

			e.printStackTrace();
		}
		// Map keys bind to view ids in order: title to R.id.title, icon to R.id.pic, descrbeInfo
		// to R.id.subtitle, tag to R.id.imageView1.
		listview.setAdapter(new SimpleAdapter(
				SettingWarnMessageActivity.this, data,
				R.layout.item_listview_multline_text_image_, new String[] {
						"title", "icon", "descrbeInfo", "tag" }, new int[] {
						R.id.title, R.id.pic, R.id.subtitle, R.id.imageView1 }));

		// Sizing the ListView to all its children leaves the scrolling to the surrounding
		// ScrollView.
		new ListViewUtil().setListViewHeightBasedOnChildren(listview);
		mScrollView = (ScrollView) findViewById(R.id.scrollView1);
		// Height of the first DescribeKey_4s.length rows plus the scroll view's height, the
		// threshold onScroll compares scrollY against.
		high = new ListViewUtil().getListViewHeightBasedOnChildren(listview,
				MessageFlag.DescribeKey_4s.length)
				+ mScrollView.getHeight();
		mScrollView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				System.out.println(mScrollView.getScrollY());
				if (onScrollListener != null) {
					lastScrollY = mScrollView.getScrollY();
					onScrollListener.onScroll(lastScrollY);
				}
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP: {
					// The view can keep flinging after the finger lifts, so polling starts here to
					// report the position until it settles.
					handler.sendMessageDelayed(handler.obtainMessage(), 5);

					break;
				}
				}
				// Passing the event to the view's own handler keeps the normal ScrollView
				// scrolling.
				return v.onTouchEvent(event);
			}
		});
	}


	private int lastScrollY;
	private int high;

	// Keeps polling the scroll position until it stops changing
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			int scrollY = mScrollView.getScrollY();

			if (lastScrollY != scrollY) {
				lastScrollY = scrollY;
				handler.sendMessageDelayed(handler.obtainMessage(), 5);
			}
			if (onScrollListener != null) {
				onScrollListener.onScroll(scrollY);
			}

		}

	};

	public interface OnScrollListener {
		public void onScroll(int scrollY);
	}

	OnScrollListener onScrollListener = new OnScrollListener() {
		@Override
		public void onScroll(int scrollY) {
			// With high 600, a scrollY of 600 fades the banner from full to 0.2 alpha over 2 s and
			// shows the car image, 650 shows the car image without animation, and 599 shows the 4s
			// image; only an exact match animates, so a scroll that jumps past high skips the
			// fade.
			if (high == scrollY) {
				final AlphaAnimation mAlphaAnimation = new AlphaAnimation(1.0f, 0.20000000f);
				mAlphaAnimation.setDuration(2000);
				findViewById(R.id.textView2).startAnimation(mAlphaAnimation);
				findViewById(R.id.textView2).setBackgroundResource(
						R.drawable.banner_title_car);
			} else if (high < scrollY) {
				findViewById(R.id.textView2).setBackgroundResource(
						R.drawable.banner_title_car);
			} else {
				findViewById(R.id.textView2).setBackgroundResource(
						R.drawable.banner_title_4s); 
			}
		}
	};
}
