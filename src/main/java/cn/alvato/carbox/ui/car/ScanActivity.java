/*
 * Runs a vehicle fault-code scan screen and scores its result. A button click starts PCodeTask,
 * which loads timed scan text rows from the OBDSCAN.txt asset and fetches a JSON reply through
 * Pcode off the UI thread. A successful reply is saved to preferences and to carbox.db. It is then
 * split into per-letter lists and folded into a score that starts at 100. While a worker thread
 * fills the progress wheels, a Timer scrolls the text in the LrcView. The text view's finish
 * callback shows the four-row category grid and counts the score up on screen. Fields such as
 * rows, progress and running are shared between these threads and callbacks.
 */
package cn.alvato.carbox.ui.car;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.alvato.carbox.R;
import cn.alvato.carbox.ui.BaseSwipeBackActivity;
import cn.alvato.carbox.ui.car.scan.data.DBPcodeInfo;
import cn.alvato.carbox.ui.car.scan.data.Pcode;
import cn.alvato.carbox.ui.car.scan.data.PcodeBean;
import cn.alvato.carbox.ui.car.scan.data.PcodeGrade;
import cn.alvato.carbox.ui.car.scan.data.SimplePcodeGrade;
import cn.alvato.carbox.ui.car.scan.view.DefaultLrcBuilder;
import cn.alvato.carbox.ui.car.scan.view.ILrcBuilder;
import cn.alvato.carbox.ui.car.scan.view.ILrcView;
import cn.alvato.carbox.ui.car.scan.view.LrcRow;
import cn.alvato.carbox.ui.car.scan.view.LrcView;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.carbox.util.TimeRender;
import cn.alvato.user.UserManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalDb;

import org.gl.android.customview.progressview.ProgressWheel;
import org.gl.android.utils.AndroidUtil;
import org.gl.android.utils.Lg;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScanActivity extends BaseSwipeBackActivity{

	private GridView listView;
	/**
	 * Built in code rather than from the layout, and attached to the container frame; it is shown
	 * only while a scan plays.
	 */
	ILrcView mLrcView;
	public static final String LAST_SCAN_DATA = "last_scan_data";
	
	public static final String COL_PCONDE_NUM = "COL_PCONDE_NUM";

	/**
	 * Category names indexed by the P, B, C, U and O constants, so the array needs an entry at
	 * index 4 for getCodeType to handle codes outside P, B, C and U.
	 */
	String[] typenames;
	
	/**
	 * Per-category buckets refilled by gradeScan and read by PcodeAdapter; they are cleared at the
	 * start of each grading, not between scans.
	 */
	ArrayList<PcodeBean> pPcodeList =new ArrayList<PcodeBean>();
	ArrayList<PcodeBean> bPcodeList =new ArrayList<PcodeBean>();
	ArrayList<PcodeBean> cPcodeList =new ArrayList<PcodeBean>();
	ArrayList<PcodeBean> uPcodeList =new ArrayList<PcodeBean>();
	ArrayList<PcodeBean> oPcodeList =new ArrayList<PcodeBean>();
	
	PcodeGrade mSimplePcodeGrade = new SimplePcodeGrade();
	
	Button increment;
	ProgressWheel pw_two, pw_four;
	  /**
	   * Joins every non-blank line of the asset with "\r\n", so "a", "", "b" yields "a\r\nb\r\n";
	   * any read failure returns an empty string.
	   */
	  public String getFromAssets(String fileName) {
		  try {
			  InputStreamReader inputReader = new InputStreamReader(
					  getResources().getAssets().open(fileName));
			  BufferedReader bufReader = new BufferedReader(inputReader);
			  String line = "";
			  String Result = "";
			  while ((line = bufReader.readLine()) != null) {
				  if (line.trim().equals(""))
					  continue;
				  Result += line+"\r\n";
			  }
			  return Result;
		  } catch (Exception e) {
			  e.printStackTrace();
		  }
		  return "";
	  }
	public static final String TAG = "MainActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);


		mLrcView = new LrcView(this, null);
		FrameLayout container = (FrameLayout) this.findViewById(R.id.container);
		container.addView((View) mLrcView);
		

		pw_two = (ProgressWheel) findViewById(R.id.progressBarTwo);
		pw_four = (ProgressWheel) findViewById(R.id.progressBarFour);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		pw_four.spin();


		typenames = getResources().getStringArray(R.array.pcode_class_name);

		// Runs on its own thread from startScan: 361 steps of 44 ms each take roughly 15.9 s, and
		// running stays true for that whole time.
		progerssRunner = new Runnable() {
			@Override
			public void run() {
				running = true;
				while (progress < 360+ 1) {
					pw_two.incrementProgress();
					progress++;
					try {
						Thread.sleep(44);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                    progressBar.setProgress(progress);
                    progressBar.postInvalidate();
				}
				pw_four.stopSpinning();
				pw_four.postInvalidate();
				running = false;
			}
		};

		pw_four.stopSpinning();
		pw_four.postInvalidate();
		
		
		increment = (Button) findViewById(R.id.btn_increment);
		increment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The click is ignored while the progress thread is running; the button also stays
				// disabled until a result or error re-enables it.
				if (!running) {
					new PCodeTask().execute();
					view.setEnabled(false);
					progressBar.setVisibility(View.VISIBLE);
					pw_two.setVisibility(View.GONE);
					Animation animation = AnimationUtils.loadAnimation(ScanActivity.this, R.anim.push_right_out);
					animation.setFillAfter(true);
					LayoutAnimationController lac = new LayoutAnimationController(animation);
					lac.setOrder(LayoutAnimationController.ORDER_REVERSE);
					lac.setDelay(0.5f);
					listView.setLayoutAnimation(lac);
					listView.startAnimation(AnimationUtils.loadAnimation(getBaseContext(),R.anim.slide_out_to_bottom));
					listView.setVisibility(View.GONE);
				}
			}
		});
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		listView = (GridView) findViewById(R.id.listview);
		
		// An empty array still yields the four category rows, each with no count and the OK badge,
		// because the lists start empty.
		showResultListView(new JSONArray());
	}
	Runnable progerssRunner;
	
	protected ProgressBar progressBar;

	/**
	 * Resets the shared progress counter and wheel before starting the worker, so a second scan
	 * begins from zero; the text view starts in the same call.
	 */
	private void startScan(Runnable runner ,ILrcView.LrcViewListener mLrcViewListener) {
		pw_four.setIsScanSpin(true);
		pw_four.spin();
		
		progress = 0;
		pw_two.resetCount();
		final Thread thread = new Thread(runner);
		thread.start();
		
		beginLrcPlay(mLrcViewListener);
	}
	boolean running;

	/**
	 * Reuses the rows loaded by PCodeTask. A new Timer is created only when none is running, so
	 * stopLrcPlay must run first for a later scan to get a fresh LrcTask.
	 */
	public void beginLrcPlay(ILrcView.LrcViewListener mLrcViewListener) {
		((LrcView)mLrcView).setVisibility(View.VISIBLE);
		mLrcView.setLrc(rows);
		mLrcView.setListener(mLrcViewListener);
		mLrcView.reset();
		
		if (mTimer == null) {
			mTimer = new Timer();
			mTask = new LrcTask();
			mTimer.scheduleAtFixedRate(mTask, 0, mPalyTimerDuration);
		}

	}

	/**
	 * Nulling the timer lets the next beginLrcPlay create a new task with a fresh start time.
	 */
	public void stopLrcPlay() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		((LrcView)mLrcView).setVisibility(View.GONE);

	}

	/**
	 * Period in milliseconds between LrcTask runs.
	 */
	private int mPalyTimerDuration = 40;
	private Timer mTimer;
	private TimerTask mTask;

	/**
	 * Runs on the Timer thread every 40 ms and posts the elapsed time since its first run to the
	 * UI thread, which scrolls the text view to that time.
	 */
	class LrcTask extends TimerTask {

		long beginTime = -1;
		long period =  0;
		@Override
		public void run() {

			// The first run seeks to zero and records the start time, so a later run at about 1000
			// ms seeks to roughly 1000.
			if (beginTime == -1) {
				mLrcView.seekLrcToTime(0);
				beginTime = System.currentTimeMillis();
			}
			final long timePassed = System.currentTimeMillis() - beginTime;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					period = System.currentTimeMillis() - period;
					/***** 滚动歌词 ******/
					mLrcView.seekLrcToTime(timePassed);
					period = System.currentTimeMillis();

				}
			});
			
		}
	}

	/**
	 * Buckets each code by its first letter, then passes every code to the grader in P, B, C, U, O
	 * order, starting from 100. Entries that fail to parse are skipped. The score is shown only
	 * when the text view reports it has finished.
	 */
	private void gradeScan(JSONArray jsonArray) {
		
		pPcodeList.clear();
		bPcodeList.clear();
		cPcodeList.clear();
		uPcodeList.clear();
		oPcodeList.clear();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject jo = jsonArray.getJSONObject(i);

				PcodeBean pb = new PcodeBean();
				pb.setType(getCodeTypeI(jo.optString("pcode")));
				pb.setPcode(jo.optString("pcode"));
				pb.setBrand(jo.optString("brand"));
				pb.setCodeTitle(jo.optString("codeTitle"));
				pb.setDescription(jo.optString("description"));
				pb.setBelowsys(getCodeType(jo.optString("pcode")));
				
				// The switch is on the int constants below, so the P case matches type 0, and an
				// unrecognized letter lands in oPcodeList.
				switch (pb.getType()) {
				case P:
					pPcodeList.add(pb);
					break;
				case B:
					bPcodeList.add(pb);
					break;
				case C:
					cPcodeList.add(pb);
					break;
				case U:
					uPcodeList.add(pb);
					break;
				default:
					oPcodeList.add(pb);
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		final int total = 100;
		
		ArrayList<PcodeBean> allPcodeList = new ArrayList<PcodeBean>();
		allPcodeList.clear();
		allPcodeList.addAll(pPcodeList) ;
		allPcodeList.addAll(bPcodeList) ;
		allPcodeList.addAll(cPcodeList) ;
		allPcodeList.addAll(uPcodeList) ;
		allPcodeList.addAll(oPcodeList) ;
		int result = total;
		// Each call takes the running score and one code and returns the new score; with no codes
		// the result stays 100.
		for (int i = 0; i < allPcodeList.size(); i++) {
			result = mSimplePcodeGrade.grade(result , allPcodeList.get(i));
		}
		
		
		final int r1 = result ;
		startScan(progerssRunner,new ILrcView.LrcViewListener() {
			
			@Override
			public void onLrcSeeked(int newPosition, LrcRow row) {
				
			}
			
			@Override
			public void onLrcFinish(int newPosition, LrcRow row) {
				// Restores the wheel hidden at click time and stops the timer before the score
				// animation begins.
				progressBar.setVisibility(View.GONE);
				pw_two.setVisibility(View.VISIBLE);
				stopLrcPlay();
				showScanResult( r1,  jsonArray);
			}
		});
		
	}
	
	/**
	 * Shared indices: bucket type, grid row position and typenames slot all use these values.
	 */
	public static final int P =  0;
	public static final int B = 1;
	public static final int C = 2;
	public static final int U = 3;
	public static final int O = 4;
	
	/**
	 * 扫码报文入库
	 */
	public void SaveResultToDB(JSONArray ja) {
		// The count is stored even when zero, keyed by the push user name, so an empty scan
		// records "0".
		if (ja != null) {
			AndroidUtil.saveToSharePreferences(ScanActivity.COL_PCONDE_NUM,
					UserManager.getInstance().GetUserName4Push(),
					String.valueOf(ja.length()));
		}
		
		if (ja!=null && ja.length()>0) {
			DBPcodeInfo dbInfo = new DBPcodeInfo();
			dbInfo.setUsername(CommonHelper.getUserdefinderId());
			
			dbInfo.setDay(String.valueOf(System.currentTimeMillis()));
			
			for (int i = 0; i < ja.length(); i++) {
				try{
					// Each object is stamped with the current time in place, so the array later
					// graded and shown carries the "date" field too. A non-object entry makes
					// optJSONObject return null, and the resulting exception is caught and
					// skipped.
					JSONObject jo = ja.optJSONObject(i);
					jo.put("date", System.currentTimeMillis());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// The whole array is stored as one JSON string in a single DBPcodeInfo row, dated by
			// the millisecond clock.
			dbInfo.setPath(ja.toString());
			FinalDb db = FinalDb.create(ScanActivity.this, "carbox.db");
			db.save(dbInfo);
		}
	}

	/**
	 * Rebuilds the grid from the bucket lists and counts the label from 1 up to the score. With a
	 * score of 80, the first tick at 50 ms plus 79 ticks of 5 ms gives about 445 ms before the
	 * label animates in and the button is re-enabled.
	 */
	protected void showScanResult(int r1, JSONArray jsonArray) {
		final int total = r1 ;
		
		final TextView tv = (TextView) findViewById(R.id.tv_graderesult);
		listView.getLayoutAnimation().setDelay(1);
		
		showResultListView(jsonArray);
		
		final Handler mHandler = new Handler();
		Runnable delayedTask = new Runnable() {
			int temp = 0;
			long dely = 5;
			@Override
			public void run() {
				temp++;
				tv.setText(""+ temp);
				
				if (temp < 10 ) {
					
				} else if (temp < 30 && temp > 10 ) {
					
				} else if (temp < 60 && temp > 30 ) {
					
				} else if (temp < 80 && temp > 60) {
				} else if (temp < 100 && temp > 80) {
				}
				
				// The label always shows at least 1, because temp is incremented before this
				// check.
				if (temp < total) {
					mHandler.postDelayed(this, dely);
				} else {
					tv.startAnimation(AnimationUtils.loadAnimation(ScanActivity.this, R.anim.slide_in_from_top));
					
					increment.setEnabled(true);
				}
			}
		};
		mHandler.postDelayed(delayedTask, 50);
	}
	@SuppressLint("NewApi")
	protected void showResultListView(JSONArray jsonArray) {
		Animation animation = AnimationUtils.loadAnimation(ScanActivity.this, R.anim.push_right_in);
		LayoutAnimationController lac = new LayoutAnimationController(animation);
		lac.setOrder(LayoutAnimationController.ORDER_NORMAL);
		lac.setDelay(0.5f);
		listView.setLayoutAnimation(lac);
		listView.setAdapter(new PcodeAdapter(jsonArray));
		listView.startAnimation(AnimationUtils.loadAnimation(getBaseContext(),R.anim.slide_in_from_bottom));
		listView.setVisibility(View.VISIBLE);
	}
	
	class PcodeAdapter extends BaseAdapter {
		
		JSONArray jsonArray ;
		public PcodeAdapter(JSONArray jsonArray) {
			super();
			this.jsonArray = jsonArray;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused.
			convertView = getLayoutInflater().inflate(R.layout.item_list_scan, null);
			 
			TextView tv = (TextView) convertView.findViewById(R.id.unreadNum);
			
			ImageView loctionpic = (ImageView) convertView.findViewById(R.id.loctionpic);
			TextView title = (TextView) convertView.findViewById(R.id.title);
			title.setText("");
			TextView subtitle = (TextView) convertView.findViewById(R.id.subtitle);
			subtitle.setText("");
			TextView lastTime = (TextView) convertView.findViewById(R.id.lastTime);
			lastTime.setText("");
			
			ArrayList<PcodeBean> list;
			
			// The row position selects the bucket and icon directly, so row 0 shows P codes and
			// row 3 shows U codes.
			switch(position){
			case P:
				list = pPcodeList;
				loctionpic.setImageResource(R.drawable.pcode_dongli);
				break;
			case B:
				list = bPcodeList;
				loctionpic.setImageResource(R.drawable.pcode_cheshen);
				break;
			case C:
				list = cPcodeList;
				loctionpic.setImageResource(R.drawable.pcode_dipan);
				break;
			case U:
				list = uPcodeList;
				loctionpic.setImageResource(R.drawable.pcode_tongxu);
				break;
			default:
				list = oPcodeList;
				loctionpic.setImageResource(R.drawable.pcode_cheshen_u);
				break;
			}
			
			title.setText(""+typenames[position]);
			
			// A non-empty bucket shows its first code's title, its size and a red badge; an empty
			// one shows the OK badge.
			if (list.size() > 0) {
				subtitle.setText(""+list.get(0).getCodeTitle());
				
				tv.setText("" + list.size());
				tv.setBackgroundResource(R.drawable.pcode_hongdian);
			} else {
				subtitle.setText("");
				tv.setText("");
				tv.setBackgroundResource(R.drawable.pcode_scan_ok);
			}
			
			
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(ScanActivity.this, PcodeDetailActivity.class);
					// Every row opens the same detail screen with the full array; an empty or null
					// array sends no "data" extra.
					if (jsonArray != null && jsonArray.length()>0) {
						intent.putExtra("data", jsonArray.toString());
					}
					startActivity(intent);
					
				}
			});
			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public Object getItem(int position) {
			
			return null;
		}
		
		@Override
		public int getCount() {
			// Fixed at four rows, matching positions P to U.
			return 4;
		}
	}
	
	  /**
	   * Loads the scan text rows and the code reply in the background, then on the UI thread
	   * either saves and grades the result or shows an error.
	   */
	  class PCodeTask extends AsyncTask<String, Integer, String> {
		  
			@Override
			protected String doInBackground(String... arg0) {
				ILrcBuilder builder = new DefaultLrcBuilder();
				try {
					// If the asset fails to open, rows keeps its earlier value, which is null
					// before the first successful scan.
					rows =  builder.getLrcRows(getResources().getAssets().open("OBDSCAN.txt"));
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Returns the raw JSON reply text; an empty string is treated as a device
				// connection failure in onPostExecute.
				return new Pcode().getPCode(ScanActivity.this);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

                if (!TextUtils.isEmpty(result)) {
                    Lg.i(TAG, "code->>" + result);
                    JSONArray ja = null;
                    int code = 0;
                    String err = "";
                    try {
                        // 当JSON格式化出错时，代码抛出异常，继续往下走
                        JSONObject jo = new JSONObject(result);
                        // A reply without "code" yields 0 here, the same as success.
                        code = jo.optInt("code");
                        err = jo.optString("reason");
                        ja = jo.getJSONArray("result");
                    } catch (Exception e) {
                    	e.printStackTrace();
                        // The server's "reason" takes priority; the exception message is used only
                        // when no reason was read, for example when "result" is missing.
                        if (TextUtils.isEmpty(err)) {
                            err = e.getMessage();
                        }
                    } finally {
                        // code stays 0 when the reply has no "code" field or when parsing throws
                        // before optInt runs, so only a reply with its "result" array is graded.
                        if (code == 0 && ja != null) {
                        	// Store the scan date and the raw result before grading
        					AndroidUtil.saveToSharePreferences(ScanActivity.LAST_SCAN_DATA
        							, UserManager.getInstance().GetUserName4Push(), TimeRender.getDate("yyyy-MM-dd"));
        					
                        	SaveResultToDB(ja);
        					
                            gradeScan(ja);
                        } else {
                        	
                            showErr(err);
                            increment.setEnabled(true);
                        }
                    }

                } else {
                	// An empty reply means no data came back from the device; the button is
                	// re-enabled here, as on the error branch.
                	showErr("设备连接故障");
                	increment.setEnabled(true);
                	
                }

			}

		}


	/**
	 * Maps a code by its first letter, ignoring case: "p0301" gives P (0), "U0100" gives U (3),
	 * and "X12" or an empty code gives O (4).
	 */
	public static int getCodeTypeI(String code) {
		int codeType = O;
		if (TextUtils.isEmpty(code)) {
			return codeType;
		}
		
		char hexChar = code.substring(0, 1).charAt(0);;
		if ("P".equalsIgnoreCase(String.valueOf(hexChar))) {
			codeType = P;
		} else if ("B".equalsIgnoreCase(String.valueOf(hexChar))) {
			codeType = B;
		} else if ("C".equalsIgnoreCase(String.valueOf(hexChar))) {
			codeType = C;
		} else if ("U".equalsIgnoreCase(String.valueOf(hexChar))) {
			codeType = U;
		} else {
			codeType = O;
		}
		return codeType;
		
	}
	
	/**
	 * Returns the category name for the code's type; a code starting with any other letter reads
	 * index 4.
	 */
	public String getCodeType(String code) {
		return typenames[getCodeTypeI(code)];
	}

	List<LrcRow> rows  = null ;
	/**
	 * Step counter shared between startScan and the progress thread; the loop ends once it passes
	 * 360.
	 */
	int progress = 0;
}
