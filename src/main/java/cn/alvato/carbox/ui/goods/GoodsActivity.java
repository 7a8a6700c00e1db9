/*
 * Shows the current user's mall goods in a pull-to-refresh list, with a local FinalDb table as a
 * cache. onCreate reads the user name, loads cached rows through refreshList and starts a
 * GetDataTask. The task fetches new items on a background thread through CoreGetCitapi and writes
 * them into the database. onPostExecute then shows a notice or reloads the list from the database.
 * refreshList also records the oldest and newest createTime, which the next request sends so the
 * server returns only newer items. Tapping a row opens WebViewActivity for that product, and mInst
 * holds the latest instance until onDestroy clears it.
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
import cn.alvato.carbox.data.GoodsInfo;
import cn.alvato.carbox.data.Shop4sInfo;
import cn.alvato.carbox.ui.BaseSwipeBackActivity;
import cn.alvato.carbox.ui.adapter.GoodsAdapter;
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
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodsActivity extends BaseSwipeBackActivity {
	private TextView mNotice;
	private PullToRefreshListView mPullRefreshListView;
	private GoodsAdapter mAdapter;

	private List<GoodsInfo> mListGoods = new ArrayList<GoodsInfo>();
	private boolean isGone = true;
	private String mNoticeInfo = "";

	private FinalDb mFinalDb;
	private String mUserName;
	private static GoodsActivity mInst;
	public static GoodsActivity getInst() {
	    if(mInst == null){
	    	mInst = new GoodsActivity();
	    }
	    return mInst;
	}

	private final int PAGE_UP = 0;
	private final int PAGE_DOWN = 1;
	private String mMaxTime = "";
	private String mMinTime = "";

	public GoodsActivity() {
		mInst = this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods1);

		mFinalDb = FinalDb.create(this, "carbox.db");

		ImageButton btn = (ImageButton) findViewById(R.id.loccar_back);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				GoodsActivity.this.finish();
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
				String label = DateUtils.formatDateTime(GoodsActivity.this,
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
		actualListView.setAdapter(mAdapter);
		// The user name must be read before refreshList, because the cache query filters rows by
		// it.
		mUserName = UserManager.getInstance().GetUserName4Push();

		// On a fresh instance mAdapter is null, so the cached rows are loaded here before the
		// first network request is sent.
		if (mAdapter == null) {
			refreshList();
			mAdapter = new GoodsAdapter(this, R.layout.goods_item, mListGoods);
		}
		mPullRefreshListView.setAdapter(mAdapter);

		mNoticeInfo = "正在加载数据";
		isGone = false;
		mNotice.setVisibility(isGone ? View.GONE : View.VISIBLE);
		mNotice.setText(mNoticeInfo);

		// The first load is a PAGE_UP request, so it uses the newest cached createTime when the
		// cache is not empty.
		new GetDataTask(mUserName).execute(PAGE_UP);

		AddEvent();
	}

	@Override
	public void onDestroy() {
		// mInst is cleared only if it still points to this instance, so a newer instance is not
		// lost when an older one is destroyed.
		if (mInst == this) {
			mInst = null;
		}
		super.onDestroy();
	}

	private void AddEvent() {
		mPullRefreshListView.setOnItemClickListener(new OnItemClickListener() {
			// 点击事件
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(GoodsActivity.this,
						WebViewActivity.class);
				// The list reports positions one higher than the index into mListGoods, because
				// the refresh header takes position 0.
				GoodsInfo info = mListGoods.get(position - 1);
				intent.putExtra("url", "http://www.mall-service.example:8081"
						+ "/wap!showProduct.action?id=" + info.getProductId());
				intent.putExtra("title", "商品信息");
				intent.putExtra("flag", 1);
				// The shop info was rebuilt from its stored JSON string in refreshList.
				intent.putExtra("tel", info.getShopInfo().getCommonTel());
				GoodsActivity.this.startActivity(intent);
			}
		});
	}

	private void refreshList() {
		// The rows are ordered by createTime ascending, so index 0 is the oldest and the last row
		// is the newest.
		mListGoods = mFinalDb.findAllByWhere(GoodsInfo.class,
				"userName='" + sqlEscape(mUserName) + "'", "createTime");
		for (int i = 0; i < mListGoods.size(); i++) {
			GoodsInfo info = mListGoods.get(i);
			// Shop info is stored as a JSON string column, so each row turns it back into a
			// Shop4sInfo object for the adapter and the click handler.
			info.setShopInfo(new Gson().fromJson(info.getStrShopInfo(),
					Shop4sInfo.class));
			mListGoods.set(i, info);
		}
		mAdapter = new GoodsAdapter(this, R.layout.goods_item, mListGoods);
		mPullRefreshListView.setAdapter(mAdapter);

		// With an empty cache both times keep their old values, which start empty, so the request
		// then carries no time filter. Example: times t1<t2<t3 give mMaxTime=t3 and mMinTime=t1.
		if (mListGoods.size() > 0) {
			mMaxTime = mListGoods.get(mListGoods.size() - 1).getCreateTime();
			mMinTime = mListGoods.get(0).getCreateTime();
		}
	}

	// 转义单引号，用于拼接到 SQL 字符串字面量中
	private static String sqlEscape(Object value) {
		// Single quotes are doubled so the value stays inside the SQL literal, for example a'b
		// becomes a''b. A null value becomes the text "null".
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * result is -1 on failure, 0 when the server reports no items, or the server's totalCount.
	 * list is set only when result is above 0, and flag echoes the request direction.
	 */
	private class RefreshInfo {
		public int flag;
		public int result;
		public List<GoodsInfo> list;
	}

	// 刷新数据线程
	private class GetDataTask extends AsyncTask<Integer, Void, RefreshInfo> {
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
					4000, user_id);
			// A PAGE_UP request asks for items after mMaxTime (uTime) in one page of up to 5000.
			// Any other flag asks for items before mMinTime (lTime). Both times are GBK-encoded
			// for the query string.
			if (flag == PAGE_UP) // 下拉刷新
			{
				// 有数据从大于最新数据以后的数据开始刷
				if (mMaxTime.length() > 0) {
					String mTime = "";
					try {
						mTime = URLEncoder.encode(mMaxTime, "gbk");
					} catch (UnsupportedEncodingException e) {
						// If GBK is unavailable, the time parameter is sent empty.
						e.printStackTrace();
					}
					strUrl = String.format(
							"%s&uTime=%s&pageNo=0&pageSize=5000", strUrl, mTime);
				}
			} else {
				// 上拉刷新
				if (mMinTime.length() > 0) {
					String minTime = "";
					try {
						minTime = URLEncoder.encode(mMinTime, "gbk");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					strUrl = String.format("%s&lTime=%s", strUrl, minTime);
				}
			}
			String data = CoreGetCitapi(strUrl);
			RefreshInfo retInfo = new RefreshInfo();
			retInfo.flag = flag;
			// A null body means the connection or read failed. A JSONException means the body is
			// malformed or has no totalCount. Both map to -1.
			if (data == null) {
				retInfo.result = -1;
			} else {
				try {
					JSONObject object = new JSONObject(data);
					retInfo.result = object.getInt("totalCount");
					if (retInfo.result > 0) {
						Gson gson = new Gson();
						Type typeStores = new TypeToken<List<GoodsInfo>>() {
						}.getType();
						List<GoodsInfo> list = gson.fromJson(
								object.getString("result"), typeStores);
						retInfo.list = list;
					}
				} catch (JSONException  ex) {
					retInfo.result = -1;
				}
			}
			// Each returned item first removes any cached row with the same productId for this
			// user. Only items with a nonzero flag are saved again, so a flag of 0 deletes the
			// item from the cache. These writes finish before onPostExecute, so refreshList there
			// sees them.
			if (retInfo.result > 0) {
				for (int i = 0; i < retInfo.list.size(); i++) {
					GoodsInfo info = retInfo.list.get(i);
					// 先删除一次
					mFinalDb.deleteByWhere(GoodsInfo.class, "productId='" + sqlEscape(info.getProductId()) + "' and userName='" + sqlEscape(user_id) + "'");
					if (info.getFlag() != 0) {
						mFinalDb.deleteByWhere(GoodsInfo.class, "productId='" + sqlEscape(info.getProductId()) + "' and userName='" + sqlEscape(user_id) + "'");
						// userName and the serialized shop info must be set before saving, because
						// refreshList filters on userName and rebuilds shop info from strShopInfo.
						info.setUserName(user_id);
						info.setStrShopInfo(new Gson().toJson(info
								.getShopInfo()));
						mFinalDb.save(info);
					}
				}
			}
			return retInfo;
		}

		@Override
		protected void onPostExecute(RefreshInfo refreshInfo) {
			// The failure text is longer when nothing is shown yet, telling the user to pull to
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
				Toast.makeText(GoodsActivity.this, "没有更多数据",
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
				refreshList();
				mAdapter.notifyDataSetChanged();
			}

			// The pull indicator is stopped in every branch, including failures.
			mPullRefreshListView.onRefreshComplete();
			super.onPostExecute(refreshInfo);
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1001 carries success in arg1 (1 means success). On failure, obj must be the
			// String to show as the notice.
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
		BufferedReader bufferedReader = null;

		try {
			URL apiurl = new URL(url);
			URLConnection connection = apiurl.openConnection();
			// Both connect and read waits are capped at 7 seconds. A timeout raises an IOException
			// and ends in a null result.
			connection.setConnectTimeout(7000);
			connection.setReadTimeout(7000);// 7秒
			if (connection == null) {
				return null;
			}
			InputStreamReader inputReader = new InputStreamReader(
					connection.getInputStream());
			bufferedReader = new BufferedReader(inputReader);
			String line;
			StringBuilder resultBuilder = new StringBuilder();
			// Lines are joined without their line breaks, which is harmless for a JSON body.
			while ((line = bufferedReader.readLine()) != null) {
				resultBuilder.append(line);
			}

			result = resultBuilder.toString();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Returns null when any IOException occurred. The reader is closed in the finally block
		// whether or not reading finished.
		return result;
	}
}
