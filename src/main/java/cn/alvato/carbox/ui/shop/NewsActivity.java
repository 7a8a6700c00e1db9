/*
 * Shows a shop's news in a pull-to-refresh list backed by a local FinalDb cache in carbox.db.
 * onCreate shows the cached rows through refreshList. onStart and each pull-down start
 * GetDataTask, which queries the server with cmd 2000 and the shop id, bounded by the newest
 * cached createTime. The task deletes each returned item by newsId and saves again those whose
 * flag is 1. onPostExecute then reloads the list from the database, which also moves the mMaxTime
 * and mMinTime bounds used by the next request. A tap on an item opens its page in
 * WebViewActivity.
 */
package cn.alvato.carbox.ui.shop;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.NewsInfo;
import cn.alvato.carbox.data.SharedAdapter;
import cn.alvato.carbox.ui.BaseSwipeBackActivity;
import cn.alvato.carbox.ui.adapter.NewsAdapter;
import cn.alvato.carbox.ui.common.WebViewActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends BaseSwipeBackActivity implements View.OnClickListener {
	/**
	 * Maps newsId to its position in mNewsList after the latest reload. An existing id's entry is
	 * overwritten, not duplicated.
	 */
	private Map<String, Integer> mNewsMap = new HashMap<String, Integer>();
	private List<NewsInfo> mNewsList = new ArrayList<NewsInfo>();
	
	private String mShopId;
	
	private NewsAdapter mAdapter;
	
	private FinalDb mFinalDb;
	
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Read and written only through the synchronized accessors below. It stops a pull-down from
	 * starting a second task while one is flagged as running.
	 */
	private boolean mIsGetting = false;

	/**
	 * PAGE_UP asks for items newer than mMaxTime. Any other flag asks for items older than
	 * mMinTime.
	 */
	private final int PAGE_UP = 0;
	private final int PAGE_DOWN = 1;
	private final int PAGE_SIZE = 20;
	
	private int mPageNo = 0;
	private int mPageCount = 0;
	
	/**
	 * These stay empty until the cache has rows, and while empty the request carries no time
	 * bound.
	 */
	private String mMaxTime = "";
	private String mMinTime = "";
	
	public void onCreate(Bundle savedInstanceState) {
		Log.d("NewsActivity", "onCreate");
		// Requested before setContentView, because a window feature can't be added after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.news);
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("4s店新闻");
		
		ImageButton btn = (ImageButton) findViewById(R.id.goback);
		btn.setOnClickListener(this);
		
		mShopId = SharedAdapter.getInstance(this).getShopInfo(this).getShopId();
		mFinalDb = FinalDb.create(this, "carbox.db");
		
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The flag is set here before the task starts and cleared in onPostExecute,
				// whatever the result.
				if (!isGetting()) {
					setIsGetting(true);
					String label = DateUtils.formatDateTime(getApplicationContext(),
																	System.currentTimeMillis(),
																	DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					new GetDataTask().execute(PAGE_UP);
				}
			}
		});

		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			public void onLastItemVisible() {
			}
		});

		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		actualListView.setAdapter(mAdapter);
		
		// Cached news shows at once, before any network result arrives.
		refreshList();
		if (mNewsList != null && mNewsList.size() > 0) {
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Starts a fetch each time the activity becomes visible, without checking or setting
		// mIsGetting.
		new GetDataTask().execute(PAGE_UP);
	}

	private void refreshList() {
		// The list is reloaded from the local database, filtered by shop and ordered by
		// createTime, newest first. The first row gives mMaxTime and the last gives mMinTime, which later set
		// the time bounds sent to the server.
		mNewsList = mFinalDb.findAllByWhere(NewsInfo.class, "shopId=" + sqlLiteral(mShopId), "createTime DESC");

		// Each reload builds a new adapter over the fresh list and puts it on the pull list.
		mAdapter = new NewsAdapter(this, R.drawable.avator, R.layout.news_items, mNewsList);
		
		mPullRefreshListView.setAdapter(mAdapter);
		
		// The bounds change only when the cache has rows, so an empty result keeps the previous
		// bounds.
		if (mNewsList.size() > 0) {
			mMaxTime = mNewsList.get(0).getCreateTime();
			mMinTime = mNewsList.get(mNewsList.size() - 1).getCreateTime();
		}

		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(NewsActivity.this, WebViewActivity.class);
				// 列表带有下拉刷新的头部，位置需减一
				NewsInfo info = mNewsList.get(position - 1);
				// Each item's page is addressed by its newsId.
				intent.putExtra("url", "http://api.example:8081/wap!showNews.action?id="+info.getNewsId());
				intent.putExtra("title", "新闻详情");
				startActivity(intent);
			}});
		
		for (int i = 0; i < mNewsList.size(); i++) {
			mNewsMap.put(mNewsList.get(i).getNewsId(), i);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goback:
			finish();
			break;

		default:
			break;
		}
	}
	
	private static String sqlLiteral(String value) {
		// String.valueOf turns null into the text null. sqlEscapeString wraps the value in single
		// quotes and doubles any quote inside it, so a'b becomes 'a''b'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/**
	 * Performs a blocking GET with 7-second connect and read timeouts and joins the lines without
	 * separators, so a\nb becomes ab. It returns null on any IOException.
	 */
	private static String CoreGetCitapi(String url) {
		URL serverUrl = null;
		try {
			serverUrl = new URL(url);
			URLConnection connection = serverUrl.openConnection();
			connection.setConnectTimeout(7000);
			connection.setReadTimeout(7000);
			InputStreamReader inputStreamReader = null;
			if (connection != null) {
				inputStreamReader = new InputStreamReader(connection.getInputStream());
				BufferedReader reader   = new BufferedReader(inputStreamReader);
				try {
					StringBuilder strData = new StringBuilder();
					String line = null;
					while((line = reader.readLine()) != null){
						strData.append(line);
					}
					return strData.toString();
				} finally {
					// Closing the BufferedReader also closes the wrapped stream.
					reader.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Result of one fetch: flag is the request direction, and result is -1 on failure, 0 for no
	 * data, or the server's totalCount.
	 */
	private class RefreshInfo {
		public int flag;
		public int result;
		public List<NewsInfo> list;
	}

	private class GetDataTask extends AsyncTask<Integer, Void, RefreshInfo> {
		@Override
		protected RefreshInfo doInBackground(Integer... params) {
			int iFlag = params[0];
			// The base query always has cmd=2000 and the shop id. Time bounds are appended below.
			String strUrl = String.format("%scmd=%d&shopId=%s", "http://api.example:8081/api.action?", 2000, mShopId);
			
			if (iFlag == PAGE_UP) {
				if (mMaxTime.length() > 0) {
					String mTime = "";
					try {
						// The time is URL-encoded as GBK, so 10:00 becomes 10%3A00. If the charset
						// is unsupported, an empty uTime is sent.
						mTime = URLEncoder.encode(mMaxTime, "gbk");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}	
					// With a cached newest time, a single page of up to 5000 newer items is
					// requested.
					strUrl = String.format("%s&uTime=%s&pageNo=0&pageSize=5000", strUrl, mTime);
				}
			}
			else {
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
			String result = CoreGetCitapi(strUrl);
			
			RefreshInfo retInfo = new RefreshInfo();
			retInfo.flag = iFlag;
			if (result == null) {
				retInfo.result = -1;
			}
			else {
				try {
					JSONObject jsonobject = new JSONObject(result);
					// A missing totalCount or result key, or text that is not JSON, throws
					// JSONException and counts as failure.
					retInfo.result = jsonobject.getInt("totalCount");
					Gson gson = new Gson();
					List<NewsInfo> list = gson.fromJson(jsonobject.getString("result"), new TypeToken<List<NewsInfo>>(){}.getType());
					retInfo.list = list;
				} catch (JSONException e) {
					retInfo.result = -1;
				}
			}
			// Runs on the background thread. Deleting by newsId first turns a returned item into a
			// replacement. Items with a flag other than 1 are only deleted, so the server can
			// remove cached news this way.
			if (retInfo.result > 0) {
				for (int i = 0; i < retInfo.list.size(); i++) {
					NewsInfo info = retInfo.list.get(i);
					mFinalDb.deleteByWhere(NewsInfo.class, "newsId=" + sqlLiteral(info.getNewsId()));
					if (info.getFlag() == 1) {
						info.setShopId(mShopId);
						mFinalDb.save(info);
					}
				}
				return retInfo;
			}
			return retInfo;
		}

		@Override
		protected void onPostExecute(RefreshInfo refreshInfo) {
			// Runs on the UI thread. It always ends the pull animation and clears the fetching
			// flag.
			if (refreshInfo.result == -1) {
				Toast.makeText(NewsActivity.this, "刷新数据失败", Toast.LENGTH_SHORT).show();
			}
			else if (refreshInfo.result == 0) {
				Toast.makeText(NewsActivity.this, "没有更多数据", Toast.LENGTH_SHORT).show();
			}
			else {
				// The list is rebuilt from the database rather than from refreshInfo.list, so the
				// saves above decide what is shown.
				refreshList();
				mAdapter.notifyDataSetChanged();
			}
			mPullRefreshListView.onRefreshComplete();
			setIsGetting(false);
			super.onPostExecute(refreshInfo);
		}
	}
	
	private boolean isGetting() {
		// The lock is the activity itself, shared with setIsGetting.
		synchronized (this) {
			return mIsGetting;
		}
	}
	
	private void setIsGetting(boolean getting) {
		synchronized (this) {
			mIsGetting = getting;
		}
	}
	
	/**
	 * Runs the same download and cache update as GetDataTask on the calling thread, without time
	 * bounds. Each path out clears mIsGetting.
	 */
	private void getNews() {
		if (!isGetting()) {
			setIsGetting(true);
			String strUrl = String.format("%scmd=%d&shopId=%s", "http://api.example:8081/api.action?", 2000, mShopId);
			String result = CoreGetCitapi(strUrl);
			if (result != null) {
				List<NewsInfo> list;
				try {
					JSONObject jsonobject = new JSONObject(result);
					Gson gson = new Gson();
					list = gson.fromJson(jsonobject.getString("result"), new TypeToken<List<NewsInfo>>(){}.getType());
				} catch (JSONException e) {
					setIsGetting(false);
					Toast.makeText(NewsActivity.this, "获取新闻信息失败", Toast.LENGTH_SHORT).show();
					return;
				}
				// An empty list still reaches refreshList below, which shows the cached rows.
				if (list.size() == 0) {
					Toast.makeText(NewsActivity.this, "没有新闻信息", Toast.LENGTH_SHORT).show();
				}
				for (int i = 0; i < list.size(); i++) {
					NewsInfo info = list.get(i);
					mFinalDb.deleteByWhere(NewsInfo.class, "newsId=" + sqlLiteral(info.getNewsId()));
					if (info.getFlag() == 1) {
						info.setShopId(mShopId);
						mFinalDb.save(info);
					}
				}
				refreshList();
				mAdapter.notifyDataSetChanged();
				setIsGetting(false);
			}
			else {
				setIsGetting(false);
				Toast.makeText(NewsActivity.this, "获取新闻信息失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
