/*
 * Shows a pull-to-refresh list titled as a used-car market, with no local cache. Each GetDataTask
 * requests the whole list with a fixed command and no time parameters, on a background thread
 * through CoreGetCitapi. On success, onPostExecute replaces mListGoods with the returned list, and
 * refreshList builds a new adapter over it. The list stays empty, with mAdapter null, until the
 * first successful response. Tapping a row opens WebViewActivity for that car's id.
 */
package cn.alvato.carbox.ui.goods;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.GoodsCarInfo;
import cn.alvato.carbox.data.Shop4sInfo;
import cn.alvato.carbox.ui.BaseSwipeBackActivity;
import cn.alvato.carbox.ui.adapter.GoodsCarAdapter;
import cn.alvato.carbox.ui.common.WebViewActivity;
import cn.alvato.user.UserManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodsCarActivity extends BaseSwipeBackActivity {
	private TextView mNotice;
	private PullToRefreshListView mPullRefreshListView;
	private GoodsCarAdapter mAdapter;

	private List<GoodsCarInfo> mListGoods = new ArrayList<GoodsCarInfo>();
	private boolean isGone = true;
	private String mNoticeInfo = "";

	private FinalDb mFinalDb;
	private String mUserName;

	private final int PAGE_UP = 0;
	private final int PAGE_DOWN = 1;
	private String mMaxTime = "";
	private String mMinTime = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods1);

		mFinalDb = FinalDb.create(this, "carbox.db");

		TextView title = (TextView) findViewById(R.id.title);
		// This activity reuses the goods layout and only changes its title text.
		title.setText("旧车市场");
		ImageButton btn = (ImageButton) findViewById(R.id.loccar_back);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				GoodsCarActivity.this.finish();
			}
		});

		mNotice = (TextView) findViewById(R.id.notice);
		mNotice.setVisibility(isGone ? View.GONE : View.VISIBLE);
		mNotice.setText(mNoticeInfo);

		// 设置触发刷新事件
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// 更新更新标签
				String label = DateUtils.formatDateTime(GoodsCarActivity.this,
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// 调后台去取数据
				new GetDataTask(mUserName).execute(new Integer[] { PAGE_UP });
			}
		});

		// 绑定上下文菜单
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		// mAdapter is still null on creation, so the list shows nothing until refreshList attaches
		// an adapter.
		actualListView.setAdapter(mAdapter);
		mUserName = UserManager.getInstance().GetUserName4Push();

		mPullRefreshListView.setAdapter(mAdapter);

		mNoticeInfo = "正在加载数据";
		isGone = false;
		mNotice.setVisibility(isGone ? View.GONE : View.VISIBLE);
		mNotice.setText(mNoticeInfo);

		// The first load starts right away, with the "loading" notice shown until onPostExecute
		// replaces or hides it.
		new GetDataTask(mUserName).execute(PAGE_UP);

		AddEvent();
	}

	private void AddEvent() {
		mPullRefreshListView.setOnItemClickListener(new OnItemClickListener() {
			// 点击事件
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(GoodsCarActivity.this,
						WebViewActivity.class);
				// The list reports positions one higher than the index into mListGoods, because
				// the refresh header takes position 0.
				GoodsCarInfo info = mListGoods.get(position - 1);
				intent.putExtra("url", "http://www.mall-service.example:8081"
						+ "/wap!showCar.action?id=" + info.getCarId());
				intent.putExtra("title", "商品信息");
				intent.putExtra("flag", 1);
				// Shop info comes straight from the parsed JSON response, because no cache stores
				// it here.
				intent.putExtra("tel", info.getShopInfo().getCommonTel());

				GoodsCarActivity.this.startActivity(intent);
			}
		});
	}

	/**
	 * A new adapter is built each time, because mListGoods is replaced by a different list object
	 * on every successful load.
	 */
	private void refreshList() {
		mAdapter = new GoodsCarAdapter(this, R.layout.goods_car_item,
				mListGoods);
		mPullRefreshListView.setAdapter(mAdapter);

		if (mListGoods.size() > 0) {
			// Here index 0 supplies mMaxTime and the last item supplies mMinTime, the reverse of
			// the goods screen's ascending cache order.
			mMaxTime = mListGoods.get(0).getCreateTime();
			mMinTime = mListGoods.get(mListGoods.size() - 1).getCreateTime();
		}
	}

	private class RefreshInfo {
		public int flag;
		public int result;
		public List<GoodsCarInfo> list;
	}

	// 刷新数据线程
	private class GetDataTask extends
			AsyncTask<Integer, Void, RefreshInfo> {
		private String user_id;

		public GetDataTask(String userid) {
			this.user_id = userid;
		}

		@Override
		protected RefreshInfo doInBackground(Integer... params) {
			// 取从何处开始刷新数据
			int flag = params[0];
			String strUrl = String.format("%scmd=%d&identifier=%s",
					"http://www.mall-service.example:8081" + "/api.action?",
					4001, user_id);
			
			String data = CoreGetCitapi(strUrl);
			RefreshInfo retInfo = new RefreshInfo();
			retInfo.flag = flag;
			// A null body means the request failed. A JSONException means a malformed body or a
			// missing totalCount. Both give -1.
			if (data == null) {
				retInfo.result = -1;
			} else {
				try {
					JSONObject object = new JSONObject(data);
					retInfo.result = object.getInt("totalCount");
					if (retInfo.result > 0) {
						Gson gson = new Gson();
						Type typeStores = new TypeToken<List<GoodsCarInfo>>() {
						}.getType();
						List<GoodsCarInfo> list = gson.fromJson(
								object.getString("result"), typeStores);
						retInfo.list = list;
					}
				} catch (JSONException  ex) {
					retInfo.result = -1;
				}
			}
			return retInfo;
		}

		@Override
		protected void onPostExecute(RefreshInfo refreshInfo) {
			// The failure text is longer when the list is empty, telling the user to pull to
			// retry.
			if (refreshInfo.result == -1) {
				isGone = false;
				mNoticeInfo = "刷新数据失败...";
				if (mListGoods.size() == 0) {
					mNoticeInfo = "刷新数据失败,下拉重试";
				}
				mNotice.setText(mNoticeInfo);
				mNotice.setVisibility(View.VISIBLE);
			} else if (refreshInfo.result == 0) {
				Toast.makeText(GoodsCarActivity.this, "没有更多数据",
						Toast.LENGTH_SHORT).show();
				isGone = true;
				mNotice.setVisibility(View.GONE);
				if (mListGoods.size() == 0) {
					mNoticeInfo = "没有商城数据，下拉刷新";
					isGone = false;
					mNotice.setVisibility(isGone ? View.GONE : View.VISIBLE);
					mNotice.setText(mNoticeInfo);
				}
			} else {
				isGone = true;
				mNotice.setVisibility(View.GONE);
				// 刷新数据
				mListGoods = refreshInfo.list;
				refreshList();
				mAdapter.notifyDataSetChanged();
			}

			// The pull indicator is stopped in every branch.
			mPullRefreshListView.onRefreshComplete();
			super.onPostExecute(refreshInfo);
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1001 uses arg1 == 1 for success. Otherwise obj must be the String notice to
			// display.
			switch (msg.what) {
			case 1001:
				boolean isSuccess = (msg.arg1 == 1);
				if (isSuccess) {
					// 显示数据成功，刷新界面
					mAdapter.notifyDataSetChanged();
					isGone = true;
					mNotice.setVisibility(View.GONE);
				} else {
					// 显示失败
					isGone = false;
					mNoticeInfo = (String) msg.obj;
					mNotice.setText(mNoticeInfo);
					mNotice.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};

	// 走指定的服务
	private static String CoreGetCitapi(String url) {
		String result = null;

		try {
			URL apiurl = new URL(url);
			URLConnection connection = apiurl.openConnection();
			// Both connect and read waits are capped at 7 seconds. A timeout surfaces as an
			// IOException and yields null.
			connection.setConnectTimeout(7000);
			connection.setReadTimeout(7000);// 7秒
			if (connection == null) {
				return null;
			}
			InputStreamReader inputReader = new InputStreamReader(
					connection.getInputStream());
			BufferedReader bufferedReader = new BufferedReader(inputReader);
			try {
				String line;
				StringBuilder resultBuilder = new StringBuilder();
				while ((line = bufferedReader.readLine()) != null) {
					resultBuilder.append(line);
				}

				result = resultBuilder.toString();
			} finally {
				// The inner finally closes the reader even when readLine throws. That IOException
				// still reaches the outer catch, so the method returns null.
				bufferedReader.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return result;
	}
}
