/*
 * Loads one user's track for one day, either from a local FinalDb cache or over HTTP, and turns it
 * into trip segments with duration and distance. Instances are shared per "day_userid" key through
 * getInstance. setApp must run before GetHistory, because the database is opened from the stored
 * Application. GetHistory fills m_historyInfosConv, and an optional background thread appends
 * converted points taken from m_historyInfos at the same index. Callbacks queued while a request
 * is in flight are each answered once, when that request finishes. getHistoryInfoSegment then
 * splits the converted list wherever the time gap between points is large.
 */
package cn.alvato.carbox.util;

import android.app.Activity;
import android.app.Application;
import android.os.Message;
import android.util.Log;

import cn.alvato.carbox.data.DayHistoryInfo;
import cn.alvato.carbox.data.DbHistoryInfo;
import cn.alvato.carbox.data.HistoryInfo;
import cn.alvato.carbox.ui.car.HistoryInfoSegment;

import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.utils.DistanceUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.gl.android.utils.Lg;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

public class HistoryManager {
	/**
	 * Radius in metres, used only by getDistance, so that distance comes out in metres.
	 */
	private static final double EARTH_RADIUS = 6378137.0;   

	/**
	 * Shared formatter, and it is not thread-safe; getDateFromSeconds is synchronized because it
	 * uses this field and the scratch Date below.
	 */
	private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat mSimpleTimeFormat = new SimpleDateFormat(
			"HH:mm:ss");
	/**
	 * Scratch Date reused by both seconds-to-text helpers instead of allocating one per call.
	 */
	private Date mFormateDate = new Date();
	/**
	 * Cleared by GetHistory when the requested day has not yet ended, so a partial day is not
	 * cached; SaveToDb checks it.
	 */
	private boolean mNeedSave = true;
	/**
	 * True from the moment the HTTP request is sent until its success or failure handler runs;
	 * while it is set, GetHistory only queues callbacks.
	 */
	private boolean isDownloading = false;
	
	/**
	 * Receives the outcome of GetHistory: bret is success, and strInfo is a message for the user
	 * or the server's error text.
	 */
	public interface HistoryManagerCallBack {
		public void OnHistoryManagerCallBack(boolean bret, String strInfo);

	}

	private static Application mApp;
	/**
	 * Unconverted points, read by MyConvertThread; the converted list grows by matching index.
	 */
	private ArrayList<HistoryInfo> m_historyInfos = new ArrayList<HistoryInfo>();
	private ArrayList<HistoryInfo> m_historyInfosConv = new ArrayList<HistoryInfo>();

	private String m_historyUser;
	private String m_historyDay;
	private boolean isStop = false;
	/**
	 * Lower time bound for points; 0 means no bound, and the position lookups then return 0.
	 */
	private long m_minHistoryTime;
	private boolean m_bPause = false;
	private boolean isBaidu = false;
	private Thread mConvThread;
	private boolean isDownload = false;
	/**
	 * Keyed by day + "_" + userid, so each day/user pair shares one instance across callers.
	 */
	private static HashMap<String, HistoryManager> mInsMap;
	private ArrayList<HistoryManagerCallBack> mCallBackList = new ArrayList<HistoryManagerCallBack>();

	public static void setApp(Application app) {
		mApp = app;
	}

	public HistoryManager(String day, String userid) {
		m_historyUser = userid;
		m_historyDay = day;
	}

	public ArrayList<HistoryInfo> getM_historyInfos() {
		return m_historyInfos;
	}

	public ArrayList<HistoryInfo> getM_historyInfosConv() {
		return m_historyInfosConv;
	}

	/**
	 * Lazily creates the map and the instance for the pair; synchronized so two callers cannot
	 * create two instances for the same key.
	 */
	public static synchronized HistoryManager getInstance(String day,
			String userid) {
		if (mInsMap == null) {
			mInsMap = new HashMap<String, HistoryManager>();
		}
		if (!mInsMap.containsKey(day + "_" + userid)) {
			mInsMap.put(day + "_" + userid, new HistoryManager(day, userid));
		}

		return mInsMap.get(day + "_" + userid);
	}

	public static synchronized void removeIns(String day) {
		if (mInsMap == null) {
			mInsMap = new HashMap<String, HistoryManager>();
		}
		// The lookup uses the argument as the whole key, so it matches only if the caller passes
		// the full map key.
		if (mInsMap.containsKey(day)) {
			(mInsMap.get(day)).setStop(true);
			mInsMap.remove(day);
		}
	}

	public synchronized boolean isStop() {
		return isStop;
	}

	public synchronized void setStop(boolean isStop) {
		this.isStop = isStop;
	}

	public boolean isBaidu() {
		return isBaidu;
	}

	public void setBaidu(boolean isBaidu) {
		this.isBaidu = isBaidu;

	}

	/**
	 * Reports true only when both the Baidu flag and the download flag are set.
	 */
	public synchronized boolean isDownload() {
		if (!isBaidu)
			return false;

		return isDownload;
	}

	public synchronized void setDownload(boolean isDownload) {
		this.isDownload = isDownload;
	}

	/**
	 * Scans whichever list is longer (ties pick the converted one) for the first point at or after
	 * m_minHistoryTime; a hit in the last two slots returns -1, e.g. size 10 with the first match
	 * at index 8 gives -1.
	 */
	public int getStartPosByTime() {
		if (m_minHistoryTime != 0) {
			int iRet = 0;
			ArrayList<HistoryInfo> arr;
			if (m_historyInfos.size() > m_historyInfosConv.size()) {
				arr = m_historyInfos;
			} else {
				arr = m_historyInfosConv;
			}
			for (iRet = 0; iRet < arr.size(); iRet++) {
				if (arr.get(iRet).getTime() >= m_minHistoryTime) {
					break;
				}
			}

			if (iRet >= arr.size() - 2) {
				iRet = -1;
			}
			return iRet;
		}
		return 0;
	}

	/**
	 * Parses the text to milliseconds and divides by 1000 to match the point times; a hit in the
	 * last two slots is clamped to the last index. An unparsable string gives 0 and so index 0.
	 * The search runs only when m_minHistoryTime is nonzero.
	 */
	public int getStartPosByTime(String startTime) {
		long time = 0;
		time = convert2long(startTime, "yyyy-MM-dd HH:mm:ss");
		time = time / 1000;
		if (m_minHistoryTime != 0) {
			int iRet = 0;
			ArrayList<HistoryInfo> arr;
			if (m_historyInfos.size() > m_historyInfosConv.size()) {
				arr = m_historyInfos;
			} else {
				arr = m_historyInfosConv;
			}
			for (iRet = 0; iRet < arr.size(); iRet++) {
				if (arr.get(iRet).getTime() >= time) {
					break;
				}
			}

			if (iRet >= arr.size() - 2) {
				iRet = arr.size() - 1;
			}
			return iRet;
		}
		return 0;
	}

	/**
	 * Returns -1 when no point is earlier than endTime, and 0 when m_minHistoryTime is 0.
	 */
	public int getEndPosByTime(String endTime) {
		long time = 0;
		time = convert2long(endTime, "yyyy-MM-dd HH:mm:ss");
		time = time / 1000;

		if (m_minHistoryTime != 0) {
			int iRet = 0;
			ArrayList<HistoryInfo> arr;
			if (m_historyInfos.size() > m_historyInfosConv.size()) {
				arr = m_historyInfos;
			} else {
				arr = m_historyInfosConv;
			}
			for (iRet = arr.size() - 1; iRet >= 0; iRet--) {
				// This searches from the end and stops at the last point earlier than endTime.
				if (arr.get(iRet).getTime() < time) {
					break;
				}
			}
			return iRet;
		}
		return 0;
	}

	/**
	 * The list is cleared after the loop, so each queued callback fires exactly once.
	 */
	private void invokeCallback(boolean result, String info) {
		for (int i = 0; i < mCallBackList.size(); i++) {
			mCallBackList.get(i).OnHistoryManagerCallBack(result, info);
		}
		mCallBackList.clear();
	}

	/**
	 * A call during a download only queues its callback, and that callback gets the running
	 * request's result; the minTime of that call is ignored.
	 */
	public synchronized void GetHistory(long minTime,
			final HistoryManagerCallBack callBack) {
		if (isDownloading) {
			mCallBackList.add(callBack);
			return;
		}
		m_minHistoryTime = minTime;
		mCallBackList.add(callBack);
		m_historyInfos.clear();
		m_historyInfosConv.clear();
		setBaidu(false);
		setDownload(false);
		// 根据日期判断是否要保存到数据库
		String[] arr = m_historyDay.split("-");
		// m_historyDay is expected as "yyyy-MM-dd"; the month is reduced by one because Calendar
		// months start at 0.
		if (isDateAfter(Integer.parseInt(arr[0]),
				Integer.parseInt(arr[1]) - 1, Integer.parseInt(arr[2]))) {
			mNeedSave = false;
		}

		FinalDb db = FinalDb.create(mApp.getApplicationContext(), "carbox.db");

		Lg.i(this, "m_historyDay:" + m_historyDay);

		// 单引号转义，防止SQL注入
		List<DbHistoryInfo> lsinfo = db.findAllByWhere(DbHistoryInfo.class,
				"day='" + m_historyDay.replace("'", "''") + "' and username='"
						+ String.valueOf(m_historyUser).replace("'", "''")
						+ "'");
		// A cached row means the day was saved before; its JSON replaces the converted list
		// object, and no network request is made.
		if (lsinfo.size() > 0) {

			DbHistoryInfo dbinfo = lsinfo.get(0);

			// The Gson configuration matches SaveToDb, so only fields marked @Expose make the
			// round trip.
			Gson g2 = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
					.create();
			m_historyInfosConv = g2.fromJson(dbinfo.getPath(),
					new TypeToken<ArrayList<HistoryInfo>>() {
					}.getType());
			invokeCallback(true, "获取轨迹成功");
			setDownload(true);
			Lg.i(this, "db.findAllByWhere:" + m_historyDay);
			return;
		}

		// 后面流程就是网络下载了
		String URL = String.format("%sget/uid:%s/time:%s",
				"http://www.carbox.example:82/citapi/", m_historyUser, m_historyDay);

		// The timeout is 20 seconds.
		AsyncHttpClient client = new AsyncHttpClient();
		// 设置超时时间
		client.setTimeout(20 * 1000);
		// Set before sending so that concurrent GetHistory calls queue instead of starting a
		// second request.
		isDownloading = true;
		client.get(URL, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				Message msg = new Message();
				msg.arg1 = -1;
				msg.what = 1001;
				Gson gson = new Gson();
				DayHistoryInfo his = null;
				try {
					his = gson.fromJson(response, DayHistoryInfo.class);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				// A body that fails to parse yields null and is reported with a generic message;
				// otherwise the server's error text is passed on.
				if (his == null || !his.isIsok()) {
					invokeCallback(false, his == null ? "数据错误，获取轨迹失败" : his.getErr());
					isDownloading = false;
				} else {
					try {
						boolean isconvbaidu = false;
						JSONObject jsonObject = new JSONObject(response);
						Converter cv = new Converter();
						// Points are stored under the keys "0" to "count-1" of the response
						// object; entries with type 1 are skipped.
						for (int i = 0; i < his.getCount(); i++) {
							String strname = String.format("%d", i);
							JSONObject jsonTmp = jsonObject
									.getJSONObject(strname);
							int x = 0;
							int y = 0;
							if (jsonTmp.getInt("type") != 1) {
								String xbd,ybd;
								if (!his.isIsbaidu()) {
									x = jsonTmp.getInt("x");
									y = jsonTmp.getInt("y");
									// Raw integers are divided by 3600 and then by 24 and scaled
									// by 1,000,000; e.g. 86400 becomes 1.0 and then 1000000.
									x = (int) ((x / 3600.0 / 24) * 1000000);
									y = (int) ((y / 3600.0 / 24) * 1000000);
									
									// The y value is passed first and x second; the result's
									// longitude and latitude are kept as Base64 of their decimal
									// text.
									Point pt = cv.wgs2bd((double) y / 1000000.0,
											(double) x / 1000000.0);

									xbd =  Base64.encode(String.valueOf(pt.longitude).getBytes());
									ybd =  Base64.encode(String.valueOf(pt.latitude).getBytes());
									isconvbaidu = true;
								} else {
									 // In this branch the encoded strings are taken as sent, and x
									 // and y stay 0 until decoded below.
									 xbd =jsonTmp.getString("x");
									 ybd = jsonTmp.getString("y");
								}
								
								String time = jsonTmp.getString("t");

								// 需要先转换百度坐标，同时如果设置开始时间，转换之后判断一下
								if ((!his.isIsbaidu())
										&& m_minHistoryTime != 0
										&& m_minHistoryTime > Long
												.parseLong(time)) {
									// The start-time filter applies only to points that are not
									// already Baidu, and compares m_minHistoryTime with "t"
									// directly; this happens after conversion.
									continue;
								}
								HistoryInfo info = new HistoryInfo();
								info.setStrtime(
										getDateFromSeconds(time));

								// These integer values are overwritten below by the decoded
								// strings.
								info.setLat(x);
								info.setLon(y);
								info.setIsbaidu(true);

								info.setxEncode(xbd);
								info.setyEncode(ybd);


								info.setAzimuth(jsonTmp.getInt("a"));
								info.setSpeed(jsonTmp.getInt("s"));
								
								String X =info.getxEncode() ;
								double X1 = Double
										.parseDouble(new String(
												Base64.decode(X)));
								// The decoded decimal is scaled by 1,000,000 and truncated, e.g.
								// "116.4" gives 116400000; lat comes from the x string and lon
								// from the y string.
								int xlat = (int) (X1 * 1000000.0);
								info.setLat(xlat);
								
								 X =info.getyEncode() ;
								X1 = Double
										.parseDouble(new String(
												Base64.decode(X)));
								int ylon = (int) (X1 * 1000000.0);
								
								
								info.setLon(ylon);


								m_historyInfosConv.add(info);
							}

						}
						// The whole day's track is converted here, so it is saved once.
						SaveToDb();
						// The Baidu flag follows the server's isbaidu, which makes isDownload true
						// only for such responses.
						setBaidu(his.isIsbaidu());
						setDownload(true);
						// The conversion thread is started only when no point in this response
						// went through wgs2bd.
						if (!isconvbaidu)
							StartConvert();
						isDownloading = false;
					} catch (JSONException e) {
						isDownloading = false;
						e.printStackTrace();
						invokeCallback(false, "数据错误，获取轨迹失败");

						return;
					}
					invokeCallback(true, "获取轨迹成功!");

				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				// Clears the in-flight flag before notifying, so a callback may start a new
				// GetHistory.
				Log.d("onFailure11111", "onFailure");
				isDownloading = false;
				invokeCallback(false, "网络错误，获取轨迹失败");
			}
		});

	}

	/**
	 * Builds 23:59:59 of the given day and returns true when that moment is still ahead of now,
	 * i.e. for today or a future day.
	 */
	private boolean isDateAfter(int year, int month, int day) {
		Calendar mCalendar = Calendar.getInstance();
		Calendar tempCalendar = Calendar.getInstance();
		tempCalendar.set(year, month, day, 23, 59, 59);

		return tempCalendar.after(mCalendar);
	}

	private void SaveToDb() {
		// Writes only once conversion has caught up with the raw list, so the thread's per-point
		// calls save nothing until the last point.
		if (mNeedSave == true
				&& m_historyInfos.size() <= m_historyInfosConv.size()) {
			Gson g2 = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
					.create();

			String path = g2.toJson(m_historyInfosConv,
					new TypeToken<ArrayList<HistoryInfo>>() {
					}.getType());

			DbHistoryInfo dbInfo = new DbHistoryInfo();
			dbInfo.setUsername(m_historyUser);
			dbInfo.setDay(m_historyDay);
			dbInfo.setPath(path);
			FinalDb db = FinalDb.create(mApp.getApplicationContext(),
					"carbox.db");
			db.save(dbInfo);

		}
	}

	/**
	 * Turns epoch seconds into "yyyy-MM-dd HH:mm:ss"; null or non-numeric input returns a single
	 * space, and "60" is treated as 60000 ms.
	 */
	private synchronized String getDateFromSeconds(String seconds) {
		String s = " ";
		if (seconds == null) {
			return s;
		} else {
			try {
				mFormateDate.setTime(Long.parseLong(seconds) * 1000);
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
				return s;
			}
			s = mSimpleDateFormat.format(mFormateDate);
		}
		return s;
	}

	private synchronized String getTimeFromSeconds(String seconds) {
		String s = " ";
		if (seconds == null) {
			return s;
		} else {
			try {
				mFormateDate.setTime(Long.parseLong(seconds) * 1000);
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
				return s;
			}
			s = mSimpleTimeFormat.format(mFormateDate);
		}
		return s;
	}

	/**
	 * Converts raw points one at a time until the converted list is as long as the raw list, or
	 * setStop is called; while m_bPause is set, it polls every 100 ms.
	 */
	private class MyConvertThread implements Runnable {

		@Override
		public void run() {
			SoapRequest conv = new SoapRequest();
			while (!isStop()) {
				try {
					// The next raw point to convert is the one at index conv.size(), which keeps
					// the two lists aligned by position.
					if (m_historyInfosConv.size() >= m_historyInfos.size())
						return;
					if (m_bPause) {
						Thread.sleep(100);
						continue;
					}

					// 对其中一个点进行转换
					HistoryInfo info = m_historyInfos.get(m_historyInfosConv
							.size());
					info.setStrtime(info.getStrtime());

					// 如果已经是百度的，就不需要转换了
					if (info.isIsbaidu()) {
						// Points already marked Baidu are only decoded and rescaled, with no
						// request.
						String X = info.getxEncode();
						String Y = info.getyEncode();
						double X1 = Double.parseDouble(new String(
								Base64.decode(X)));
						double Y1 = Double.parseDouble(new String(
								Base64.decode(Y)));

						int x = (int) (X1 * 1000000.0);
						int y = (int) (Y1 * 1000000.0);

						HistoryInfo infoTemp = new HistoryInfo();
						infoTemp.setStrtime(info.getStrtime());
						infoTemp.setLon(y);
						infoTemp.setLat(x);
						m_historyInfosConv.add(infoTemp);
						SaveToDb();
						continue;
					}

					// A nonzero result retries the same point after 100 ms, because the converted
					// list did not grow.
					int iret = conv.GetAddress(info.getLon(), info.getLat());
					if (iret != 0) {
						Thread.sleep(100);
						continue;
					}

					HistoryInfo infoTemp = new HistoryInfo();
					// GetY is stored as lon and GetX as lat, both scaled by 1,000,000.
					infoTemp.setLon((int) (conv.m_preCoor.GetY() * 1000000));
					infoTemp.setLat((int) (conv.m_preCoor.GetX() * 1000000));
					infoTemp.setStrtime(
							info.getStrtime());
					m_historyInfosConv.add(infoTemp);
					SaveToDb();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
			Log.d("HistoryManager", "Convert thread end");
		}

	}

	/**
	 * Returns epoch milliseconds; an empty format falls back to the shared full-date formatter,
	 * while null or empty input and parse errors return 0.
	 */
	public long convert2long(String date, String format) {
		try {
			if (date != null && date.length() > 0) {
				SimpleDateFormat sf = null;
				if (format != null && format.length() > 0) {
					sf = new SimpleDateFormat(format);
				} else {
					sf = mSimpleDateFormat;
				}
				return sf.parse(date).getTime();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0l;

	}

	/**
	 * Each call starts a new thread; the field keeps only the newest one.
	 */
	public synchronized void StartConvert() {
		mConvThread = new Thread(new MyConvertThread());
		mConvThread.start();
	}

	public static void Geo2AddressByBaiDu(Activity activity,
			OnGetPoiSearchResultListener mLocationListener) {
	}

	/**
	 * A rule of 0 or less becomes 300 seconds. A gap above the rule closes the current segment at
	 * the earlier point. E.g. times 0, 60, 120, 1000, 1060 give two segments, 0–120 and 1000–1060.
	 * An empty list gives an empty result.
	 */
	public ArrayList<HistoryInfoSegment> getHistoryInfoSegment(long SegmentRule) {
		if (SegmentRule <= 0)
			SegmentRule = 5 * 60;

		ArrayList<HistoryInfoSegment> list = new ArrayList<HistoryInfoSegment>();
		HistoryInfoSegment m = new HistoryInfoSegment();
		synchronized (m_historyInfosConv) {

			int size = m_historyInfosConv.size();
			Lg.i(this, "有多少个点" + size + ":");
			for (int i = 0; i < size; i++) {
				// A single point forms one segment whose start and end are the same point.
				if (size == 1) {
					m.setEndHistoryInfo(m_historyInfosConv.get(i));
					m.setStartHistoryInfo(m_historyInfosConv.get(i));
					setStagmentInfo(m);
					list.add(m);
					m = new HistoryInfoSegment();
					break;
				}
				if (m.getStartHistoryInfo() == null) {

					m.setStartHistoryInfo(m_historyInfosConv.get(i));
					m.getStartHistoryInfo().getTime();
					Lg.i(this, "到了点的开始" + i + ":"+ m_historyInfosConv.get(i)
							.getStrtime());
				}

				if ((i + 1) < size) {
					long value = m_historyInfosConv.get(i + 1).getTime()
							- m_historyInfosConv.get(i).getTime();

					if (value > SegmentRule) {
						m.setEndHistoryInfo(m_historyInfosConv.get(i));
						setStagmentInfo(m);
						list.add(m);
						m = new HistoryInfoSegment();

					} else {
						// Every point before a gap except the closing one goes into the middle
						// list, including the start point itself.
						m.getMotherHistoryInfo().add(m_historyInfosConv.get(i));
					}

				} else {
					m.setEndHistoryInfo(m_historyInfosConv.get(i));
					setStagmentInfo(m);
					list.add(m);
					m = new HistoryInfoSegment();
					Lg.i(this, "到了点的末尾" + i + ":"+ m_historyInfosConv.get(i)
							.getStrtime());
				}
			}
		}
		Lg.i(this, "分段点集合" + list.size());
		return list;
	}

	/**
	 * Sets duration in whole minutes, start and end clock times, and the distance in km with two
	 * decimals; it throws if either end is missing.
	 */
	private void setStagmentInfo(HistoryInfoSegment m) {
		if (m.getStartHistoryInfo() == null || m.getEndHistoryInfo() == null)
			throw new IllegalArgumentException(
					"startHistoryInfo or endHistoryInfo should not be null");
		int start = m.getStartHistoryInfo().getTime();
		m.setTime(secend2H((int) (m.getEndHistoryInfo().getTime() - start)));
		m.setStartTime(HistoryManager.this.getTimeFromSeconds(String
				.valueOf(start)));
		m.setEndTime(getTimeFromSeconds((String.valueOf(m.getEndHistoryInfo()
				.getTime()))));

		// 速度还是考虑一下大于180不考虑了
		ArrayList<HistoryInfo> otherlist = m.getMotherHistoryInfo();
		HistoryInfo startHistoryInfo = m.getStartHistoryInfo();
		double temp, mms = 0;
		for (HistoryInfo historyInfo : otherlist) {
			temp = HistoryManager.this.getDistanceByBaiDu(
					(double) historyInfo.getLon() / (double) 1000000,
					(double) historyInfo.getLat() / (double) 1000000,
					(double) startHistoryInfo.getLon() / (double) 1000000,
					(double) startHistoryInfo.getLat() / (double) 1000000);

			// temp/time equals metres×3.6/seconds, i.e. km/h; legs at 180 or more, or with no time
			// gap, are dropped, e.g. 100 m in 10 s gives 36 and is kept.
			double time = ((historyInfo.getTime() - startHistoryInfo.getTime()) / 3.6);
			if (time > 0 && temp / time < 180) {
				mms += temp;
			}
			// The chain moves on even when a leg is dropped, and the final leg to the end point,
			// added next, has no speed check.
			startHistoryInfo = historyInfo;
		}

		// 加入最后一个点，计算一下距离
		mms += HistoryManager.this.getDistanceByBaiDu(
				(double) m.getEndHistoryInfo().getLon() / (double) 1000000,
				(double) m.getEndHistoryInfo().getLat() / (double) 1000000,
				(double) startHistoryInfo.getLon() / (double) 1000000,
				(double) startHistoryInfo.getLat() / (double) 1000000);

		// Metres to kilometres, e.g. 12340 m gives "12.34".
		m.setMile(String.format("%.2f", mms / 1000));
	}

	/**
	 * Splits seconds into hours, minutes and seconds text, e.g. 3725 gives "1小时2分钟5秒".
	 */
	private String secend2HMS(int seconds) {
		String timestring;
		if (seconds >= 3600) {
			timestring = (int) (seconds / 3600) + "小时"
					+ ((int) (seconds % 3600) / 60) + "分钟"
					+ ((int) (seconds % 3600) % 60) + "秒";
		} else if (seconds >= 60) {
			timestring = ((int) (seconds / 60)) + "分钟"
					+ ((int) (seconds % 60)) + "秒";
		} else {
			timestring = seconds + "秒";
		}
		String.format("%.2f", (int) (seconds / 3600));
		return timestring;
	}

	/**
	 * Returns whole minutes as text, e.g. 125 gives "2".
	 */
	private String secend2H(int seconds) {
		return (int) (seconds / 60) + "";
	}

	/**
	 * Haversine great-circle distance in metres, rounded to four decimals; one degree of latitude
	 * apart gives about 111319.49.
	 */
	public static double getDistance(double longitude1, double latitude1,
			double longitude2, double latitude2) {
		double Lat1 = rad(latitude1); // 纬度
		double Lat2 = rad(latitude2);
		double a = Lat1 - Lat2;// 两点纬度之差
		double b = rad(longitude1) - rad(longitude2); // 经度之差
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(Lat1) * Math.cos(Lat2)
				* Math.pow(Math.sin(b / 2), 2)));// 计算两点距离的公式
		s = s * EARTH_RADIUS;// 弧长乘地球半径（半径为米）
		s = Math.round(s * 10000) / 10000.0;// 精确距离的数值,显示的距离单位是m
		return s;
	}

	/**
	 * Passes the arguments to LatLng in the order given; setStagmentInfo treats the result as
	 * metres.
	 */
	public static double getDistanceByBaiDu(double longitude1,
			double latitude1, double longitude2, double latitude2) {
		// 两个GPS坐标
		com.baidu.mapapi.model.LatLng p1LL = new com.baidu.mapapi.model.LatLng(
				longitude1, latitude1);
		com.baidu.mapapi.model.LatLng p2LL = new com.baidu.mapapi.model.LatLng(
				longitude2, latitude2);
		double distance = 0;
		distance = DistanceUtil.getDistance(p1LL, p2LL);
		return distance;
	}

	private static double rad(double d) {
		return d * Math.PI / 180.0;
	}

}
