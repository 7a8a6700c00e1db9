/*
 * Fetches nearby users from a server using the device's last stored location and lists them, with
 * each row opening a profile, chat or friend-add screen. onCreate binds the views and then calls
 * initData, which sends an HTTP GET with the coordinates. The callback parses the JSON reply into
 * the shared list field and installs a new Adapter, which reads rows from that field when the list
 * asks for them. The raw reply is kept in jsonlist so the map button can forward it, and the
 * refresh button runs initData again.
 */
package cn.alvato.friend.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.SharedAdapter;
import cn.alvato.carbox.ui.BaseSwipeBackActivity;
import cn.alvato.carbox.ui.car.CarActivity;
import cn.alvato.friend.common.CommonHelper;
import cn.alvato.friend.common.ImageLoaders;
import cn.alvato.friend.common.NetWorkUtil;
import cn.alvato.map.PoiSearchActivity;

import com.baidu.mapapi.model.LatLng;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearFriendActivity extends BaseSwipeBackActivity implements
		OnClickListener {
	private ListView listView;
	/**
	 * Rows from the latest reply; Adapter reads this field directly, so it must be assigned before
	 * an Adapter is set on listView.
	 */
	protected JSONArray list;
	private ImageButton m_back;
	private ImageButton to_map;
	private ImageButton friend_refresh;
	/**
	 * Raw body of the latest non-empty reply, forwarded to the map screen; it stays empty until a
	 * reply arrives.
	 */
	private String jsonlist = "";

	@Override
	protected void onCreate(Bundle paramBundle) {
		// no title bar
		requestWindowFeature(1);
		super.onCreate(paramBundle);
		setContentView(R.layout.activity_nearfriend);
		// Views must be bound before initData, because the HTTP callback writes to listView.
		this.setupViews();
		initData();
	}

	private void initData() {

		LatLng latLng = SharedAdapter.getNowLocal(getApplicationContext());

		// A latitude of zero is taken to mean no stored fix, so no request is sent.
		if (latLng.latitude == 0) {
			Toast.makeText(this, "未能获取位置信息,无法查找附近的人",
					Toast.LENGTH_LONG).show();
			return;
		}

		double fX;
		double fY;
		try {
			fX = latLng.longitude;
			fY = latLng.latitude;
		} catch (Exception e) {
			Toast.makeText(this, "位置信息解析异常,无法查找附近的人",
					Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return;
		}

		// Longitude is sent as x and latitude as y; %f formats with six decimals, so 116.4 becomes
		// 116.400000.
		String url = String
				.format("http://friends.example:82/clound/nearFriend.php?x=%f&y=%f",
						fX, fY);
		System.out.println("url" + url);
		FinalHttp fh = new FinalHttp();
		fh.get(url, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				// Closes the progress indicator opened in onStart before any branch runs.
				CommonHelper.closeProgress();
				// An empty body is routed to onFailure so the user still gets a toast.
				if (TextUtils.isEmpty(t)) {
					this.onFailure(new NullPointerException("return null"),
							"return null");
					return;
				}
				jsonlist = t;
				try {
					JSONObject result = new JSONObject(t);
					if (result.optBoolean("isok")) {
						list = result.optJSONArray("result");
						listView.setAdapter(new Adapter());
					} else {
						Toast.makeText(NearFriendActivity.this, "附近没有人",
								Toast.LENGTH_LONG).show();
						list = new JSONArray();
						listView.setAdapter(new Adapter());
					}

				} catch (Exception e) {
					e.printStackTrace();
					// Parse errors reuse onFailure with an empty message, so the toast shows only
					// the exception text.
					this.onFailure(e, "");
				}

			}

			@Override
			public void onStart() {
				super.onStart();
				CommonHelper.showProgress(NearFriendActivity.this);
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				CommonHelper.closeProgress();
				// Toast text is the given message followed by the throwable's message.
				Toast.makeText(NearFriendActivity.this,
						strMsg + t.getMessage(), Toast.LENGTH_LONG).show();
			}

		});

	}

	private void setupViews() {
		listView = (ListView) findViewById(R.id.resultsList);
		m_back = (ImageButton) findViewById(R.id.friendback);
		friend_refresh = (ImageButton) findViewById(R.id.friend_refresh);
		to_map = (ImageButton) findViewById(R.id.to_map);
		to_map.setOnClickListener(this);
		friend_refresh.setOnClickListener(this);
		m_back.setOnClickListener(this);
	}

	/**
	 * Builds one row per element of list, using one ImageLoaders per Adapter instance; getItem and
	 * getItemId return null and 0, so rows are reached only by position.
	 */
	private class Adapter extends BaseAdapter {
		private ImageLoaders imageLoaders;

		public Adapter() {
			imageLoaders = new ImageLoaders(NearFriendActivity.this);
		}

		@Override
		public int getCount() {
			return list.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Newly inflated rows cache their child views in the tag, so recycled rows skip the
			// findViewById lookups.
			if (convertView == null) {
				convertView = LayoutInflater.from(NearFriendActivity.this).inflate(
						R.layout.friends_item, null);
				holder = new ViewHolder();
				holder.alpha = (TextView) convertView
						.findViewById(R.id.friends_item_alpha);
				holder.alpha_line = (ImageView) convertView
						.findViewById(R.id.friends_item_alpha_line);
				holder.name = (TextView) convertView
						.findViewById(R.id.friends_item_name);
				holder.arrow = (ImageView) convertView
						.findViewById(R.id.friends_item_arrow);
				holder.uid = (TextView) convertView.findViewById(R.id.friends_item_uid);
				holder.friends_item_distance = (TextView) convertView
						.findViewById(R.id.friends_item_distance);
				holder.v = convertView.findViewById(R.id.to_msg);
				holder.face = (ImageView) convertView.findViewById(R.id.loctionpic);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Each listener below captures this row's object, so a recycled view gets fresh
			// listeners bound to its current position on every call.
			final JSONObject result = list.optJSONObject(position);

			// The letter header and its divider are hidden for every row.
			holder.alpha.setVisibility(View.GONE);
			holder.alpha_line.setVisibility(View.GONE);

			// Name and ID both show the uid; optInt yields 0 when the key is missing.
			holder.name.setText(result.optInt("uid") + "");
			holder.uid.setText("(ID:" + result.optInt("uid") + ")");
			holder.arrow.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.setClass(NearFriendActivity.this, CarActivity.class);
					intent.putExtra("uid", String.valueOf(result
							.optInt("uid")));
					CommonHelper.startActivityByIntent(NearFriendActivity.this,
							intent);

				}
			});
			if (holder.face != null)
				imageLoaders.DisplayImage(
						NetWorkUtil.GetFaceUrl(result.optInt("uid")),
						holder.face);
			holder.face.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent localIntent = new Intent(NearFriendActivity.this,
							FriendAddActivity.class);
					localIntent.putExtra("carid", result.optInt("uid") + "");
					localIntent.putExtra("name", "");
					startActivity(localIntent);
				}

			});
			// Distances over 1000 are shown in kilometres with one decimal (1500 becomes 1.5).
			// Exactly 1000 and anything smaller stay in metres.
			int dis = result.optInt("dis");
			if (dis > 1000) {
				holder.friends_item_distance.setText("距离："
						+ String.format("%.1f", (double) (dis / 1000.0))
						+ "公里");
			} else
				holder.friends_item_distance.setText("距离："
						+ result.optInt("dis") + "米");
			// Opens MessageActivity, passing the uid as both carid and carname.
			holder.v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent localIntent = new Intent(NearFriendActivity.this,
							MessageActivity.class);
					localIntent.putExtra("carid", result.optInt("uid") + "");
					localIntent.putExtra("carname", result.optInt("uid") + "");
					startActivity(localIntent);
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView alpha;
			ImageView alpha_line;
			TextView name;
			TextView uid;
			TextView friends_item_distance;
			ImageView arrow;
			ImageView face;
			View v;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.friendback:
			finish();
			break;
		case R.id.to_map:
			Intent in = new Intent(this, PoiSearchActivity.class);
			// jsonlist is still empty if no reply has arrived yet.
			in.putExtra("fri_list", jsonlist);
			startActivity(in);
			break;
		case R.id.friend_refresh:
			// Refresh repeats the whole location check and request, replacing list and the adapter
			// on success.
			initData();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		// Only logs; the activity holds no resources of its own to release here.
		Log.d("friend", "onDestroy");
		super.onDestroy();

	}
}
