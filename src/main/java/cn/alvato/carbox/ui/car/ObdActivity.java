/*
 * Shows live vehicle readings in a list by polling a server on a background thread and rendering
 * each reply on the main thread. Pressing the refresh button sets mTracking and starts
 * MyTrackThread. That thread calls startObdTrans(true) and then getObdData, and posts each reply
 * to mHandler as message 1001 about every two seconds. mHandler checks the result code, converts
 * the JSON body into mObdList and calls refreshList. stopTrans is reached from the button,
 * onPause, onDestroy, offline replies and errors; it saves the list through FinalDb, resets
 * mStartTime and stops the button animation. mTracking, mTrackThread and mStartTime are shared
 * between the UI thread and the polling thread.
 */
package cn.alvato.carbox.ui.car;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.ObdInfo;
import cn.alvato.carbox.data.ObdServerInfo;
import cn.alvato.carbox.ui.BaseSwipeBackActivity;
import cn.alvato.carbox.ui.adapter.ObdAdapter;
import cn.alvato.carbox.util.TimeRender;
import cn.alvato.user.UserManager;
import cn.alvato.util.NetWorkUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class ObdActivity extends BaseSwipeBackActivity implements View.OnClickListener
{

	private List<ObdInfo> mObdList = new ArrayList<ObdInfo>();
	private ListView mList;
	private ObdAdapter mAdapter;
	private boolean mTracking = false;
	private long mStartTime = 0;
	private TextView mTxtDy, mTxtLqy;
	private int mScrolledX = 0;
	private int mScrolledY = 0;
	private Thread mDetectThread = null;
	private volatile Thread mTrackThread = null;
	private ObdServerInfo mObdSerInfo = new ObdServerInfo();
	private FinalDb mFinalDb;
	private TextView mNotice;
	private Button mBtnTrack;

	private void SaveData()
	{
		if (mObdList == null || mObdList.size() == 0)
		{
			return;
		}
		// Single quotes are doubled because the name is pasted into a SQL where clause, so a'b
		// becomes a''b.
		String userName = String.valueOf(UserManager.getInstance().GetUserName4Push()).replace("'", "''");
		// Rows stored for this user are deleted before the current list is written, which leaves
		// exactly one snapshot per user.
		mFinalDb.deleteByWhere(ObdServerInfo.class, "userId='" + userName + "'");
		mFinalDb.deleteByWhere(ObdInfo.class, "userName='" + userName + "'");
		int iErrCount = 0;
		for (int i = 0; i < mObdList.size(); i++)
		{
			ObdInfo tObdInfo = mObdList.get(i);
			if (tObdInfo.isError())
			{
				iErrCount++;
			}
			mFinalDb.save(tObdInfo);
		}
		mObdSerInfo.setError(iErrCount);
		mFinalDb.save(mObdSerInfo);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d("ObdActivity", "onCreate");
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obd);

		mList = (ListView) findViewById(R.id.list);
		LayoutInflater inflater = LayoutInflater.from(this);
		View mHeader = inflater.inflate(R.layout.obd_list_header, null);
		mList.addHeaderView(mHeader);
		// Remembers the list position whenever scrolling stops, so refreshList can restore it
		// after it replaces the adapter on each poll.
		mList.setOnScrollListener(new AbsListView.OnScrollListener()
		{

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				{
					// These raw scroll values are overwritten just below; mScrolledY keeps
					// getScrollY only when there is no first child.
					mScrolledX = mList.getScrollX();
					mScrolledY = mList.getScrollY();
					// The position is stored as the first visible row plus that row's top offset,
					// which is the pair setSelectionFromTop expects.
					mScrolledX = view.getFirstVisiblePosition();
					if (view.getChildAt(0) != null)
					{
						mScrolledY = view.getChildAt(0).getTop();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount)
			{
			}
		});

		((TextView) findViewById(R.id.title)).setText("实时车况");
		mTxtDy = (TextView) findViewById(R.id.txtdy);
		mTxtLqy = (TextView) findViewById(R.id.txtlqy);

		ImageButton btn = (ImageButton) findViewById(R.id.goback);
		btn.setOnClickListener(this);

		mBtnTrack = (Button) findViewById(R.id.refresh);
		mBtnTrack.setOnClickListener(this);

		// The animated background from the layout is captured before it is replaced by the static
		// con0 image, so a later click can put the animation back.
		if (animationDrawable == null)
		{
			animationDrawable = (AnimationDrawable) mBtnTrack.getBackground();
		}
		mBtnTrack.setBackgroundResource(R.drawable.con0);

		mFinalDb = FinalDb.create(this, "carbox.db");
		mNotice = (TextView) findViewById(R.id.notice);
		refreshList();
	}

	private void refreshList()
	{
		// Stored rows are loaded only when nothing is in memory; after a poll the server list is
		// non-empty and is shown as it is.
		if(mObdList == null || mObdList.size() == 0)
		{
			mObdList = mFinalDb.findAllByWhere(ObdInfo.class, "userName='" + String.valueOf(UserManager.getInstance().GetUserName4Push()).replace("'", "''")+"'");
		}
		
		mAdapter = new ObdAdapter(this, R.drawable.avator, R.layout.obd_item, mObdList);
		mList.setAdapter(mAdapter);
		// Reapplies the position saved by the scroll listener, because setting a new adapter
		// resets the list to the top.
		mList.setSelectionFromTop(mScrolledX, mScrolledY);
		String strLqy = "";
		String strDy = "";
		// Picks out two readings by exact title; if a title appears twice, the later row wins, and
		// a missing title leaves an empty string before the unit.
		for (int i = 0; i < mObdList.size(); i++)
		{
			ObdInfo info = mObdList.get(i);
			if (info.getTitle().equals("冷却液温度"))
			{
				strLqy = info.getValue();
			}
			else if (info.getTitle().equals("电瓶电压"))
			{
				strDy = info.getValue();
			}
		}

		// With an empty list, both summary views keep whatever text they already have.
		if (mObdList.size() > 0)
		{
			mTxtLqy.setText(String.format("%s℃\n\n冷却液温度", strLqy));
			mTxtDy.setText(String.format("%sV\n\n电瓶电压", strDy));
		}
	}

	/**
	 * 获取数据
	 */
	private String getObdData()
	{
		// A null result is counted as a failed poll by MyTrackThread.
		String result = NetWorkUtil.CoreGetCitapi(String.format("%sgetObdInfo/uid:%s",
				"http://www.server.example:82/citapi/", UserManager.getInstance().GetUserName()), null);

		return result;
	}

	private boolean startObdTrans(boolean isStart)
	{
		boolean result = false;
		// A start request that succeeded less than 60 000 ms ago is reused without a network call;
		// stop requests always go to the server.
		if ((new Date().getTime() - mStartTime < 1000 * 60) && isStart)
		{
			result = true;
		}
		else
		{
			// The op parameter is 1 for start and 0 for stop.
			String data = NetWorkUtil.CoreGetCitapi(String.format("%sstartObd/uid:%s/op:%d",
					"http://www.server.example:82/citapi/", UserManager.getInstance().GetUserName(),
					Integer.valueOf(isStart ? 1 : 0)), null);
			if (data == null)
			{
				return false;
			}

			try
			{
				JSONObject ret = new JSONObject(data);
				// Any reply with isok true, including one to a stop request, records the current
				// time as mStartTime.
				if (ret.getBoolean("isok"))
				{
					mStartTime = new Date().getTime();
					Log.d("obd", "mStartTime:" + mStartTime);
					result = true;
				}
			}
			catch (JSONException e)
			{
				// 解析失败视为未成功
			}
		}
		return result;
	}

	@Override
	public void onDestroy()
	{
		stopTrans(null);
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		stopTrans("界面隐藏,停止检查");
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.goback:
			finish();
			break;
		case R.id.refresh:
			Button btn = (Button) v;
			// Puts the animated drawable back as the background before toggling, since stopContect
			// leaves the static con0 image there.
			if (animationDrawable == null)
			{
				animationDrawable = (AnimationDrawable) v.getBackground();
			}
			btn.setBackgroundDrawable(animationDrawable);
			// The same button both starts and stops tracking, depending on mTracking.
			if (!mTracking)
			{
				startContect(v);
			}
			else
			{
				stopTrans(null);
			}
			break;
		default:
			break;
		}
	}

	private void stopContect(View v)
	{
		// Clearing mTracking makes the polling loop end after its current step.
		mTracking = false;
		if (animationDrawable != null && animationDrawable.isRunning())
		{
			animationDrawable.stop();
		}
		setBackgroundDrawable(v, getResources().getDrawable(R.drawable.con0));
	}

	private void startContect(View v)
	{
		mTracking = true;
		// A new thread starts each time tracking is turned on. The old one exits once it sees
		// mTracking false or that a newer thread has replaced it.
		mTrackThread = new Thread(new MyTrackThread());
		mTrackThread.start();

		// The animation is started only if it is not already running, so a repeated start does not
		// restart it.
		if (animationDrawable != null && !animationDrawable.isRunning())
		{
			setBackgroundDrawable(v, animationDrawable);
			animationDrawable.setOneShot(false);
			animationDrawable.start();
		}

	}

	@TargetApi(16)
	private void setBackgroundDrawable(View v, Drawable drawable)
	{
		// setBackground exists only from API 16, so older devices use the deprecated setter.
		if (Build.VERSION.SDK_INT < 16)
		{
			v.setBackgroundDrawable(drawable);
		}
		else
		{
			v.setBackground(drawable);
		}
	}

	private void stopTrans(String message)
	{
		// Acts only while tracking, so onPause followed by onDestroy saves and stops once. A null
		// message leaves the notice view as it is.
		if (mTracking)
		{
			 SaveData();
			mStartTime = 0;
			stopContect(mBtnTrack);
			if (message != null)
			{
				mNotice.setVisibility(View.VISIBLE);
				mNotice.setText(message);
			}
		}

	}

	/**
	 * Polling loop. It runs until tracking is cleared, a newer thread replaces it, or failures
	 * pile up.
	 */
	public class MyTrackThread implements Runnable
	{

		/**
		 * Counts consecutive failures; it is reset only by a successful data reply.
		 */
		private int errCount = 0;

		public void run()
		{
			Looper.prepare();
			while (mTracking && mTrackThread == Thread.currentThread())
			{
				try
				{
					// At the eleventh failure in a row, the loop sends arg1 -1 with a message text
					// and returns. The handler then calls stopTrans with that text.
					if (errCount > 10)
					{
						Message msg = new Message();
						msg.what = 1001;
						msg.arg1 = -1;
						msg.obj = "请求失败次数过多，请重新尝试";
						mHandler.sendMessage(msg);
						return;
					}
					// A failed start request retries after 500 ms.
					if (!startObdTrans(true))
					{
						errCount++;
						Thread.sleep(500);
						continue;
					}

					// A null reply or isok false waits 3000 ms before retrying. A success waits
					// 2000 ms before the next poll.
					String rep = getObdData();
					if (rep == null)
					{
						errCount++;
						Thread.sleep(3000);
						continue;
					}

					JSONObject ret = new JSONObject(rep);
					if (!ret.getBoolean("isok"))
					{
						errCount++;
						Thread.sleep(3000);
						continue;
					}
					// The raw reply string is posted and parsed again on the main thread; parsing
					// it here only checks isok.
					errCount = 0;
					Message msg = new Message();
					msg.what = 1001;
					msg.arg1 = 1;
					msg.obj = rep;
					mHandler.sendMessage(msg);
					Thread.sleep(2000);
				}
				catch (InterruptedException e)
				{
					// An interrupted sleep is ignored and the loop condition is checked again.
					e.printStackTrace();
				}
				catch (JSONException e)
				{
					// A reply that is not valid JSON counts as a failure but retries without a
					// pause.
					e.printStackTrace();
					errCount++;
				}
			}

			// Reached only when tracking was cleared or this thread was replaced, not on the
			// error-limit return. A replaced thread leaves the transfer running for the new one.
			if (mTrackThread == Thread.currentThread())
			{
				// Tells the server to stop sending data; this stop request does not reset
				// mStartTime.
				startObdTrans(false);
			}
		}

	}

	/**
	 * Animated background of the track button, shared by onCreate, onClick, startContect and
	 * stopContect.
	 */
	AnimationDrawable animationDrawable;

	/**
	 * Reveals the six status images one second apart by posting message 1000 with arg1 from 0 to
	 * 5.
	 */
	public class DetectThread implements Runnable
	{

		public void run()
		{
			for (int i = 0; i < 6; i++)
			{
				Message msg = new Message();
				msg.what = 1000;
				msg.arg1 = i;
				mHandler.sendMessage(msg);
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
			}
		}

	}

	/**
	 * A Handler created with no arguments binds to the looper of the thread that creates it, here
	 * the activity's main thread. This lets it touch views for both worker threads.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Message 1000 reveals one status image by index; message 1001 carries a polling
			// result.
			switch (msg.what)
			{
			case 1000:
				ImageView img = null;
				// Each index from 0 to 5 maps to one image view; any other value leaves img null
				// and does nothing.
				switch (msg.arg1)
				{
				case 0:
					img = (ImageView) findViewById(R.id.img_jy);
					break;
				case 1:
					img = (ImageView) findViewById(R.id.img_lqy2);
					break;
				case 2:
					img = (ImageView) findViewById(R.id.img_hhs);
					break;
				case 3:
					img = (ImageView) findViewById(R.id.img_lqq);
					break;
				case 4:
					img = (ImageView) findViewById(R.id.img_bsx);
					break;
				case 5:
					img = (ImageView) findViewById(R.id.img_qg);
					break;
				default:
					break;
				}
				if (img != null)
				{
					img.setVisibility(View.VISIBLE);
					AnimationDrawable animationDrawable = (AnimationDrawable) img.getDrawable();
					animationDrawable.start();
				}
				break;
			case 1001:
				// arg1 1 carries a server reply string; any other value carries the error text
				// sent by MyTrackThread.
				if (msg.arg1 == 1)
				{
					String json = null;
					try
					{
						JSONObject ret = new JSONObject((String) msg.obj);
						if (ret.getBoolean("isok"))
						{
							// Result code 0 hides the notice and goes on to parse; 1 shows a
							// waiting text; 2 and 3 stop tracking. Any other code is parsed like 0
							// but leaves the notice as it is.
							switch (ret.getInt("result"))
							{
							case 0:// 正常读取
								mNotice.setVisibility(View.GONE);
								break;
							case 1:// 暂无数据
								 Log.d("obd", "nodata");
								mNotice.setVisibility(View.VISIBLE);
								mNotice.setText("等待车辆上传数据...");
								return;
							case 2:
								stopTrans("车辆已经离线，已经停止获取obd数据");
								return;
							case 3:// 车辆离线
								stopTrans("车辆已经离线，已经停止获取obd数据");
								return;
							default:
								break;
							}
							// The reveal animation runs at most once per activity, because
							// mDetectThread is never cleared.
							if (mDetectThread == null)
							{
								mDetectThread = new Thread(new DetectThread());
								mDetectThread.start();
							}

							json = ret.getString("body");
						}
						else
						{
							// A reply with isok false is dropped silently and polling goes on.
							return;
						}
					}
					catch (JSONException e)
					{
						stopTrans("数据错误，获取盒子状态失败");
						break;
					}

					// The body is a JSON array that Gson converts into ObdInfo objects through the
					// TypeToken's generic list type.
					Gson gson = new Gson();
					Type listType = new TypeToken<List<ObdInfo>>()
					{
					}.getType();
					List<ObdInfo> ls = gson.fromJson(json, listType);

					// Reports RESULT_OK to the caller once any data has been received.
					Intent returnIntent = new Intent();
					ObdActivity.this.setResult(RESULT_OK, returnIntent);

					// The server record keeps the raw JSON, the time and the user, and SaveData
					// later writes it with the error count.
					mObdSerInfo.setData(json);
					mObdSerInfo.setTime(TimeRender.getDate());
					mObdSerInfo.setUserId(UserManager.getInstance().GetUserName4Push());
					int iErrCount = 0;
					for (int i = 0; i < ls.size(); i++)
					{
						ObdInfo tObdInfo = ls.get(i);
						tObdInfo.setUserName(UserManager.getInstance().GetUserName4Push());
						if (tObdInfo.isError())
						{
							iErrCount++;
						}
					}
					mObdSerInfo.setError(iErrCount);
					// If the body is an empty array, refreshList finds the list empty and shows
					// the stored rows instead.
					mObdList = ls;
					refreshList();
				}
				else
				{
					// Stops tracking and shows the error text, for example after eleven failures
					// in a row.
					stopTrans((String) msg.obj);
				}
				break;
			}
		}
	};
}
