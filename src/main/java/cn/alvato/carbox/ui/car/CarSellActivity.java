/*
 * Collects a used-car sale request and sends it as a chat message. The mileage is typed into the
 * first list row, and brand, series and style come from three chained spinners. Purchase and
 * licence dates come from a bottom date wheel, and four photos are each captured or picked,
 * cropped, saved and uploaded to get a URL. When a BrandGetter cached lookup is empty, a
 * background task polls the uncached lookup once a second until it gets data or the activity is
 * destroyed, then rebuilds the matching spinner. mMapSpin keeps each spinner row's chosen index
 * and mSpinnerMap maps row numbers to spinners. On submit the fields are validated, serialized
 * with Gson into a CarSellDataInfo and sent, and the activity finishes once a receipt arrives.
 */
package cn.alvato.carbox.ui.car;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.CarSellDataInfo;
import cn.alvato.carbox.data.ChekuanInfo;
import cn.alvato.carbox.data.ChexiInfo;
import cn.alvato.carbox.data.PinpaiInfo;
import cn.alvato.carbox.data.SharedAdapter;
import cn.alvato.carbox.ui.BaseSwipeBackActivity;
import cn.alvato.carbox.ui.LeftAndRightActivity;
import cn.alvato.carbox.util.BrandGetter;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.chat.service.MessageSender;
import cn.alvato.chat.service.OutTimerThread;
import cn.alvato.util.FileSys;
import cn.alvato.util.NetWorkUtil;
import cn.alvato.wheel.widget.SelectDate;
import cn.alvato.wheel.widget.SelectDateListener;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gl.android.utils.AndroidUtil;
import org.gl.android.utils.Tip;
import org.json.JSONArray;
import org.json.JSONObject;

public class CarSellActivity extends BaseSwipeBackActivity {

	/**
	 * Path of the file the camera writes into and the crop step later reads from; assigned at the
	 * end of onCreate, before any photo dialog can be opened.
	 */
	private String m_cache_picture_path;
	private boolean paixi_null = false;
	/**
	 * Set in onDestroy; the retry loops in the three lookup tasks test it so they stop polling
	 * once the activity is gone.
	 */
	private boolean mStop = false;

	/**
	 * Form rows. The row index is the key used throughout: 0 mileage, 1 brand, 2 series, 3 style,
	 * 4 purchase date, 5 licence date.
	 */
	private List<CarSellInfo> mCarInfo = new ArrayList<CarSellInfo>();

	/**
	 * Item pre-checked in the photo source dialog and updated on each choice: 0 launches the
	 * camera, 1 launches the image picker.
	 */
	private int m_choicePic_checkItemIndex = 0;
	private boolean m_bChanged = false;
	/**
	 * Request codes passed to startActivityForResult and dispatched on in onActivityResult.
	 */
	private final int PIC_CAMERA = 1; // 拍照
	private final int PIC_CROP = 3; // 剪切
	private final int PIC_SELECT = 2; // 本地选择

	/**
	 * Maps photo slots 1 to 4 to uploaded image URLs; a null value means that slot has no
	 * successful upload yet.
	 */
	private HashMap<Integer, String> mListUploadImage = new HashMap<Integer, String>(); // url

	/**
	 * Preview of the photo most recently handed to upload; it is shown only after the upload
	 * returns a URL.
	 */
	private Drawable mDrawable;
	/**
	 * Slot number 1 to 4 of the photo being chosen, set together with mImageView by the image
	 * click cases and read when the upload finishes.
	 */
	private Integer mIndex = 0;// 图片位置

	private TextView mDate;
	private ListView mList;
	private ItemAdapter mAdapter;
	private ArrayAdapter mAdapterChekuan;
	private ArrayAdapter mAdapterChexi;
	private ArrayList mAdapterPinpai;

	private ImageView mImageView1;
	private ImageView mImageView2;
	private ImageView mImageView3;
	private ImageView mImageView4;
	/**
	 * ImageView that receives the preview once the pending upload succeeds.
	 */
	private ImageView mImageView;

	/**
	 * Outgoing message, filled step by step by the spinner listener, the date wheels and
	 * CheckInputData.
	 */
	private CarSellDataInfo mCarSellInfo = new CarSellDataInfo();

	public CarSellActivity() {
	}

	@Override
	public void onBackPressed() {
		// When the activity was opened with the notification extra read in onCreate, back opens
		// LeftAndRightActivity and closes this screen instead of returning to the previous screen.
		if (isStartActivity) {
			Intent intent = new Intent(this, LeftAndRightActivity.class);
			startActivity(intent);
			finish();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_sell);
		
		isStartActivity = getIntent().getBooleanExtra("NOTIFICATION_ISSTARTACTIVITY", false);
		
		// Cached brand lookup (true argument); a null or empty result starts GetPinpaiTask, which
		// fills the row 1 spinner once brands arrive.
		List<PinpaiInfo> ls = BrandGetter.GetPinpai(CarSellActivity.this, true);
		if (ls == null || ls.size() == 0) {
			GetPinpaiTask task = new GetPinpaiTask();
			task.execute();
		} else {
			paixi_null = true;
		}

		// Insertion order fixes the row numbers that getView, the click listener and the spinner
		// listener switch on.
		CarSellInfo info1 = new CarSellInfo("里程数", R.drawable.km);
		mCarInfo.add(info1);
		CarSellInfo info2 = new CarSellInfo("品牌", R.drawable.do_pad);
		mCarInfo.add(info2);
		CarSellInfo info3 = new CarSellInfo("车系", R.drawable.do_pad);
		mCarInfo.add(info3);
		CarSellInfo info4 = new CarSellInfo("车款", R.drawable.do_pad);
		mCarInfo.add(info4);
		CarSellInfo info5 = new CarSellInfo("购车日期", R.drawable.do_pad);
		mCarInfo.add(info5);
		CarSellInfo info6 = new CarSellInfo("上牌时间", R.drawable.do_pad);
		mCarInfo.add(info6);

		// Seeds keys 1 to 4 with null so CheckInputData finds exactly four empty slots until
		// uploads fill them.
		for (Integer i = 1; i < 5; i++)
			mListUploadImage.put(i, null);

		// setupView must run first because refreshList uses mList.
		setupView();
		refreshList();
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				CommonHelper.hideImputMethode( CarSellActivity.this);

				// Only the two date rows react to clicks; rows 1 to 3 work through their spinners
				// and row 0 through its EditText.
				switch (pos) {
				case 4:
					// The chosen date goes both to the row's visible text view and to the outgoing
					// data, so the value survives a row being redrawn.
					birth = new SelectDate(CarSellActivity.this, new SelectDateListener() {
						@Override
						public boolean onSelectDate(String date) {
							mBuyTimeView.setText(date);
							mCarSellInfo.setBuyTime(date);
							return false;
						}
					});
					birth.showAtLocation(findViewById(R.id.scroll), Gravity.BOTTOM, 0, 0);
					break;
				case 5:
					birth = new SelectDate(CarSellActivity.this, new SelectDateListener() {
						@Override
						public boolean onSelectDate(String date) {
							mLicenceTimeView.setText(date);
							mCarSellInfo.setLicenceTime(date);
							return false;
						}
					});
					birth.showAtLocation(findViewById(R.id.scroll), Gravity.BOTTOM, 0, 0);
					break;
				default:
					break;
				}
			}
		});
		
		m_cache_picture_path = FileSys.GetFaceDir() + "temp_img.jpg";
	}
	/**
	 * Date wheel currently shown; it is replaced on every date row click.
	 */
	SelectDate birth;

	/**
	 * Builds a fresh ItemAdapter over mCarInfo and resizes the list to fit all rows. getView
	 * inflates R.layout.car_sell_item itself.
	 */
	private void refreshList() {
		mAdapter = new ItemAdapter(CarSellActivity.this, R.drawable.avator,
				R.layout.car_sell_item, mCarInfo);
		mList.setAdapter(mAdapter);
		setListViewHeightBasedOnChildren(mList);
	}

	/**
	 * Sets the ListView height to the sum of its rows plus dividers so every row shows at once.
	 * Example: six rows of 50 px with a 1 px divider give 6 × 50 + 1 × 5 = 305 px.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {

			return;
		}
		int totalHeight = 0;
		View categoryItem = null;

		for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
			// Passing the previous row back as convertView reuses one view for measuring instead
			// of inflating one per row.
			categoryItem = listAdapter.getView(i, categoryItem, listView);
			// measure(0, 0) passes MeasureSpec.UNSPECIFIED for both dimensions, so each row
			// reports its natural height.
			categoryItem.measure(0, 0);
			totalHeight += categoryItem.getMeasuredHeight();

		}

		// listView.getDividerHeight()获取子项间分隔符占用的高度

		// params.height最后得到整个ListView完整显示需要的高度

		ViewGroup.LayoutParams params = listView.getLayoutParams();

		// There is one divider fewer than there are rows.
		params.height = totalHeight + listView.getDividerHeight()
				* (listAdapter.getCount() - 1);

		((ViewGroup.MarginLayoutParams) params).setMargins(10, 10, 10, 10);

		// The params must be set again for the new height and margins to take effect.
		listView.setLayoutParams(params);

	}
	
	/**
	 * Read from the intent in onCreate and checked in onBackPressed.
	 */
	boolean isStartActivity;

	/**
	 * Click handler for the back, submit, four photo and datepick views, dispatching on the view
	 * id after hiding the keyboard.
	 */
	public void myClickHandler(View v) {
		CommonHelper.hideImputMethode( this);
		
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.submit: {
			// Nothing is sent unless validation passes. An account with no shop id gets a toast
			// instead of a send.
			if (CheckInputData()) {
				if (SharedAdapter.getInstance(CarSellActivity.this) == null || 
					SharedAdapter.getInstance(CarSellActivity.this).getShopInfo(CarSellActivity.this) == null ||
					SharedAdapter.getInstance(CarSellActivity.this).getShopInfo(CarSellActivity.this).getShopId() == null) {
					Toast.makeText(CarSellActivity.this, "当前账号没有对应4S店信息，发送失败", Toast.LENGTH_SHORT).show();
				} else {
					// When AndroidUtil.isYOUKE() returns true, submit does nothing and shows no
					// message.
					if (!AndroidUtil.isYOUKE()) {									
						Gson gson = new Gson();
						// Each submit gets a fresh UUID; the message type "4" and the shop id are
						// added just before Gson serializes the whole object.
						mCarSellInfo.setMsgId(CommonHelper.getUUID());
						mCarSellInfo.setMsgType("4");
						mCarSellInfo.setShopUid(SharedAdapter.getInstance(CarSellActivity.this).getShopInfo(CarSellActivity.this).getShopId());
						String data = gson.toJson(mCarSellInfo, CarSellDataInfo.class);
						MessageSender sender = new MessageSender();
						// The activity finishes only when a receipt arrives. On timeout it stays
						// open with the form filled, so the user can press submit again.
						sender.SendMessage(CarSellActivity.this, data,
								new OutTimerThread.ReceiptReceiveListener() {
									@Override
									public void onReceiptReceived(String fromJid, String toJid, String receiptId) {
										Tip.show("发送成功");
										
										
										finish();
									}

									@Override
									public void onReceiptTimeOut(String fromJid, String toJid, String receiptId) {
										Tip.show("发送超时失败!");
									}
								});
					}
				}
			}
			break;
		}	
		// Each photo slot records its index and target view before dialog 1 opens; the upload
		// result is stored using these values.
		case R.id.img1:
			mIndex = 1;
			mImageView = mImageView1;
			showDialog(1);
			break;
		case R.id.img2:
			mIndex = 2;
			mImageView = mImageView2;
			showDialog(1);
			break;
		case R.id.img3:
			mIndex = 3;
			mImageView = mImageView3;
			showDialog(1);
			break;
		case R.id.img4:
			mIndex = 4;
			mImageView = mImageView4;
			showDialog(1);
			break;
		// Saves the mileage typed in row 0 into its row data before the list is redrawn, hides the
		// clicked view and resizes the list (row 5 is the licence date).
		case R.id.datepick:
			EditText edit1 = (EditText) mList.getChildAt(0).findViewById(
					R.id.value);
			mCarInfo.get(0).data = edit1.getText().toString();
			v.setVisibility(View.GONE);
			mAdapter.setList(mCarInfo);
			mAdapter.notifyDataSetChanged();
			setListViewHeightBasedOnChildren(mList);
			break;
		default:
			break;
		}
	}

	/**
	 * Polls the uncached brand lookup every second until it returns non-null or mStop is set.
	 * onPostExecute then rebuilds the row 1 spinner from the cached lookup rather than from the
	 * returned list.
	 */
	private class GetPinpaiTask extends AsyncTask<Void, Void, List<PinpaiInfo>> {

		@Override
		protected void onPostExecute(final List<PinpaiInfo> ls) {
			// If getView has not yet registered a spinner for row 1, the result is not applied.
			Spinner spin = mAdapter.mSpinnerMap.get(1);
			if (spin != null) {
				ArrayAdapter adapter = new ArrayAdapter(CarSellActivity.this,
						android.R.layout.simple_spinner_item,
						BrandGetter.Pinpai2List(BrandGetter.GetPinpai(
								CarSellActivity.this, true)));

				adapter.setDropDownViewResource(R.layout.item_spinner);
				spin.setAdapter(adapter);
			}
		}

		@Override
		protected List<PinpaiInfo> doInBackground(Void... arg0) {
			List<PinpaiInfo> ls = null;
			while (ls == null && !mStop) {
				ls = BrandGetter.GetPinpai(CarSellActivity.this, false);
				if (ls == null) {
					try {
						Thread.sleep(1 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Log.d(".........", "GetPinpaiTask");
				}
			}
			return ls;
		}
	}
	/**
	 * Setting mStop lets every polling task leave its loop after its current one-second sleep.
	 */
	@Override
	protected void onDestroy() {
		mStop = true;
		super.onDestroy();
	}

	/**
	 * Pairs the requested brand with its series list so onPostExecute can tell whether the answer
	 * still matches the current choice.
	 */
	private class ChexiData {
		private String brand;
		private List<ChexiInfo> ls;
	}

	private class GetChexiTask extends AsyncTask<String, Void, ChexiData> {

		@Override
		protected void onPostExecute(final ChexiData data) {
			Spinner spin = mAdapter.mSpinnerMap.get(1);
			if (spin != null) {
				// A result is applied only if the brand now selected in row 1 equals the brand
				// requested. Example: a request for brand A finishes after the user switched to B,
				// the names differ, and row 2 is left unchanged.
				int pos = spin.getSelectedItemPosition();
				List<PinpaiInfo> ls = BrandGetter.GetPinpai(CarSellActivity.this, true);
				PinpaiInfo info = ls.get(pos);

				if (info.getBrand().equals(data.brand)) {
					Spinner spin1 = mAdapter.mSpinnerMap.get(2);
					ArrayAdapter adapter = new ArrayAdapter(
							CarSellActivity.this,
							android.R.layout.simple_spinner_item,
							BrandGetter.Chexi2List(BrandGetter.GetChexi(CarSellActivity.this, data.brand, true)));
					adapter.setDropDownViewResource(R.layout.item_spinner);
					spin1.setAdapter(adapter);
				}
			}
		}

		@Override
		protected ChexiData doInBackground(String... args) {
			String brand = args[0];
			List<ChexiInfo> ls = null;
			ChexiData data = new ChexiData();
			data.brand = brand;
			while (ls == null && !mStop) {
				ls = BrandGetter.GetChexi(CarSellActivity.this, brand, false);
				if (ls == null) {
					try {
						Thread.sleep(1 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			data.ls = ls;
			return data;
		}
	}

	/**
	 * Pairs the requested series id with its style list so the result can be matched against the
	 * current series choice.
	 */
	private class ChekuanData {
		public List<ChekuanInfo> ls;
		public int seriesId;
	}

	private class GetChekuanTask extends AsyncTask<Integer, Void, ChekuanData> {

		@Override
		protected void onPostExecute(final ChekuanData data) {
			Spinner spin = mAdapter.mSpinnerMap.get(2);
			if (spin != null) {
				// The selected row 2 index is looked up in the cached series list for the current
				// brand. Row 3 is refreshed only if that series id equals the one requested.
				int pos = spin.getSelectedItemPosition();
				List<ChexiInfo> ls = BrandGetter.GetChexi(CarSellActivity.this,
						mCarSellInfo.getBrand(), true);
				ChexiInfo info = ls.get(pos);

				if (info.getSeriesId() == data.seriesId) {
					Spinner spin1 = mAdapter.mSpinnerMap.get(3);
					ArrayAdapter adapter = new ArrayAdapter(
							CarSellActivity.this,
							android.R.layout.simple_spinner_item,
							BrandGetter.Chekuanyear2List(BrandGetter
									.GetChekuan(CarSellActivity.this,
											data.seriesId, true)));
					adapter.setDropDownViewResource(R.layout.item_spinner);
					spin1.setAdapter(adapter);
				}
			}
		}

		@Override
		protected ChekuanData doInBackground(Integer... args) {
			Integer sid = args[0];
			ChekuanData data = new ChekuanData();
			List<ChekuanInfo> ls = null;
			data.seriesId = sid;
			while (ls == null && !mStop) {
				ls = BrandGetter.GetChekuan(CarSellActivity.this, sid, false);
				if (ls == null) {
					try {
						Thread.sleep(1 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			data.ls = ls;
			return data;
		}

	}

	/**
	 * Validates brand, type, style, purchase date, mileage and the four photos in that order; the
	 * first failure shows a toast and returns false. The licence date is not checked. The picture
	 * URLs are copied into the message only when every check passes.
	 */
	private boolean CheckInputData() {
		if (mCarSellInfo.getBrand().length() == 0) {
			Toast.makeText(this, "品牌不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (mCarSellInfo.getCarType().length() == 0) {
			Toast.makeText(this, "车型不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (mCarSellInfo.getCarStyle().length() == 0) {
			Toast.makeText(this, "车款不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (mCarSellInfo.getBuyTime().length() == 0) {
			Toast.makeText(this, "购车日期不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		// Mileage is read at submit time from the EditText of the list's first visible child.
		EditText edit1 = (EditText) mList.getChildAt(0).findViewById(R.id.value);
		mCarSellInfo.setMileage(edit1.getText().toString());
		if (mCarSellInfo.getMileage().length() == 0) {
			Toast.makeText(this, "行驶里程不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		// Any of slots 1 to 4 without an uploaded URL fails validation.
		for (int i = 1; i <= 4; i++) {
			if (mListUploadImage.get(i) == null) {
				Toast.makeText(this, "必须上传4张图片", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		mCarSellInfo.setPic1(mListUploadImage.get(1));
		mCarSellInfo.setPic2(mListUploadImage.get(2));
		mCarSellInfo.setPic3(mListUploadImage.get(3));
		mCarSellInfo.setPic4(mListUploadImage.get(4));
		return true;
	}

	/**
	 * Spinner row (1 to 3) to the selected index. getView uses it to restore selections when rows
	 * are rebuilt, and the listener uses it to tell a changed choice from a reselection.
	 */
	private HashMap<Integer, Integer> mMapSpin = new HashMap<Integer, Integer>();

	/**
	 * One form row: its label, the text shown in row 0's EditText, and the icon resource shown at
	 * its side.
	 */
	public class CarSellInfo {
		public String title = "";
		public String data = "";
		public int pad = 0;

		public CarSellInfo(String t, int p) {
			title = t;
			pad = p;
		}
	}

	/**
	 * Taken from rows 4 and 5 in getView so the date wheel callbacks can write the chosen date
	 * into them.
	 */
	private TextView mBuyTimeView;
	private TextView mLicenceTimeView;

	private DatePickerDialog.OnDateSetListener mDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mDate.setText(String.format("%d-%d-%d", year, monthOfYear + 1,
					dayOfMonth));
		}
	};

	/**
	 * Renders every row from one layout and shows an EditText, a spinner or a plain text view
	 * depending on position. Each row's spinner is recorded in mSpinnerMap so tasks and listeners
	 * can reach it by row number.
	 */
	public class ItemAdapter extends ArrayAdapter {

		private Context mContext = null;
		private List<CarSellInfo> mList = null;
		private int mLayout = 0;

		public ItemAdapter(Context context, int textViewResourceId,
				int resource, List objects) {
			super(context, textViewResourceId, resource, objects);
			mLayout = resource;
			mContext = context;
			mList = objects;
		}

		/**
		 * Replaces the backing list; the caller must still call notifyDataSetChanged for the rows
		 * to be redrawn.
		 */
		public void setList(List objects) {
			mList = objects;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reset on every getView call. Only row 1 gets a fresh adapter here; rows 2 and 3 get
		 * theirs from the selection cascade in SpinnerXMLSelectedListener.
		 */
		private ArrayAdapter adapter2 = null;
		public HashMap<Integer, Spinner> mSpinnerMap = new HashMap<Integer, Spinner>();

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			adapter2 = null;
			ViewHolder holder;
			// Views are found once per inflated row and kept in the tag, so reused rows skip the
			// findViewById calls.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(mLayout,
						null);
				holder = new ViewHolder();
				convertView.setTag(holder);

				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.value = (EditText) convertView.findViewById(R.id.value);
				holder.valueText = (TextView) convertView.findViewById(R.id.valueText);
				holder.pad = (ImageView) convertView.findViewById(R.id.pad);
				holder.spinner = (Spinner) convertView
						.findViewById(R.id.spinner1);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.title.setText(mList.get(position).title);
			holder.value.setText(mList.get(position).data);
			holder.pad.setImageResource(mList.get(position).pad);
			// Maps the row to whichever spinner is currently displaying it; later lookups by row
			// number go through this map.
			mSpinnerMap.put(position, holder.spinner);

			switch (position) {
			case 1:
				List<PinpaiInfo> pinpai = BrandGetter.GetPinpai(mContext, true);
				adapter2 = new ArrayAdapter(
						mContext,
						android.R.layout.simple_spinner_item,
						pinpai == null ? new ArrayList<String>() : BrandGetter.Pinpai2List(pinpai));
				break;
			default:
				break;
			}
			// Rows 1 to 3 hide the keyboard on touch and get a selection listener that knows its
			// row number.
			if (position > 0 && position < 4) {
				if (adapter2 != null) {
					adapter2.setDropDownViewResource(R.layout.item_spinner);
					holder.spinner.setAdapter(adapter2);
				}
				holder.spinner.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						CommonHelper.hideImputMethode( CarSellActivity.this);
						return false;
					}
				});
				holder.spinner
						.setOnItemSelectedListener(new SpinnerXMLSelectedListener(
								position));
			}
			// Restores the remembered index. A selection change can fire onItemSelected again,
			// which refills the next spinner in the chain.
			if (mMapSpin.containsKey(position)) {
				holder.spinner.setSelection(mMapSpin.get(position));
			}
			
			if(position == 4){
				mBuyTimeView = holder.valueText;
				mBuyTimeView.setText(mCarSellInfo.getBuyTime());
			}
			
			if(position == 5){
				mLicenceTimeView = holder.valueText;
				mLicenceTimeView.setText(mCarSellInfo.getLicenceTime());
			}

			// Row 0 shows only the EditText, rows 4 and 5 only the text view, and rows 1 to 3 only
			// the spinner.
			if (position == 0) {
				holder.spinner.setVisibility(View.GONE);
				holder.value.setVisibility(View.VISIBLE);
				holder.valueText.setVisibility(View.GONE);
			} else {
				if(position == 4 || position == 5){
					holder.spinner.setVisibility(View.GONE);
					holder.valueText.setVisibility(View.VISIBLE);
				} else {
					holder.spinner.setVisibility(View.VISIBLE);
					holder.valueText.setVisibility(View.GONE);
				}
				holder.value.setVisibility(View.GONE);
			}

			return convertView;
		}

		class ViewHolder {
			TextView title;
			EditText value;
			TextView valueText;
			ImageView pad;
			Spinner spinner;
		}

		/**
		 * Drives the brand → series → style cascade. Each selection stores its value in
		 * mCarSellInfo and refills the next row's spinner from the cached lookups.
		 */
		class SpinnerXMLSelectedListener implements AdapterView.OnItemSelectedListener {
			private int position = 0;

			public SpinnerXMLSelectedListener(int pos) {
				position = pos;
			}

			public void onItemSelected(AdapterView<?> adapterView, View view,
					int pos, long id) {

				String data = "";
				switch (position) {
				case 1:
					PinpaiInfo pinpai = BrandGetter.GetPinpai(mContext, true).get(pos);
					data = pinpai.getBrand();
					Spinner spin = mSpinnerMap.get(position + 1);
					
					// A different brand clears every saved index, because the old series and style
					// positions no longer apply. Example: {1:3, 2:0, 3:2} with brand 5 picked
					// becomes {1:5}.
					if (mMapSpin.containsKey(position)
							&& mMapSpin.get(position).intValue() != pos) {
						mMapSpin.clear();
						mCarSellInfo.setCarType("");
						mCarSellInfo.setCarStyle("");
					}
					mMapSpin.put(position, pos);
					if (spin != null) {
						List<ChexiInfo> ls = BrandGetter.GetChexi(mContext, pinpai.getBrand(), true);
						// When no series are cached, a background fetch starts and row 3 is
						// emptied so no old style list stays visible. Row 2 gets an adapter built
						// from the still-empty cache until GetChexiTask replaces it.
						if (ls == null || ls.size() == 0) {
							GetChexiTask task = new GetChexiTask();
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pinpai.getBrand());
							mSpinnerMap.get(3).setAdapter(new ArrayAdapter(mContext, android.R.layout.simple_spinner_item, new ArrayList()));
						}
						ArrayAdapter adapter = new ArrayAdapter(
								mContext,
								android.R.layout.simple_spinner_item,
								BrandGetter.Chexi2List(BrandGetter.GetChexi(
										mContext, pinpai.getBrand(), true)));
						adapter.setDropDownViewResource(R.layout.item_spinner);
						spin.setAdapter(adapter);

						// A saved series index survives only when the brand did not change,
						// because the clear above removed it otherwise.
						if (mMapSpin.containsKey(2)) {
							spin.setSelection(mMapSpin.get(2));
						}
					}
					mCarSellInfo.setBrand(data);
					break;
				case 2:
					// A changed series drops only the saved style index; the brand choice is kept.
					if (mMapSpin.containsKey(position)
							&& mMapSpin.get(position).intValue() != pos) {
						mMapSpin.remove(3);
					}
					mMapSpin.put(position, pos);
					spin = mSpinnerMap.get(position + 1);
					// pos indexes the cached series list for the brand stored in mCarSellInfo, so
					// the brand must have been selected first.
					ChexiInfo chexi = (ChexiInfo) BrandGetter.GetChexi(
							mContext, mCarSellInfo.getBrand(), true).get(pos);
					data = chexi.getSeriesName();
					if (spin != null) {
						List<ChekuanInfo> ls = BrandGetter.GetChekuan(mContext, chexi.getSeriesId(), true);
						if (ls == null || ls.size() == 0) {
							GetChekuanTask task = new GetChekuanTask();
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chexi.getSeriesId());
						}
						ArrayAdapter adapter = new ArrayAdapter(
								mContext,
								android.R.layout.simple_spinner_item,
								BrandGetter.Chekuanyear2List(BrandGetter
										.GetChekuan(mContext,
												chexi.getSeriesId(), true)));
						adapter.setDropDownViewResource(R.layout.item_spinner);
						spin.setAdapter(adapter);
						if (mMapSpin.containsKey(3)) {
							Log.d("spinner", "setSelection-" + position);
							spin.setSelection(mMapSpin.get(3));
						}
					}
					mCarSellInfo.setCarType(data);
					break;
				case 3:
					// A style is accepted only when the brand's series list is cached and a series
					// index was saved; otherwise row 3 is emptied.
					List<ChexiInfo> ls = BrandGetter.GetChexi(mContext, mCarSellInfo.getBrand(), true);
					if (ls != null && ls.size() != 0
							&& mMapSpin.containsKey(2)) {
						chexi = (ChexiInfo) BrandGetter.GetChexi(
								mContext,
								mCarSellInfo.getBrand(),
								true).get(
								mMapSpin.get(2));
						// The series is taken from the saved index mMapSpin.get(2), not from row
						// 2's live selection.
						ChekuanInfo chekuan = BrandGetter.GetChekuan(
								mContext,
								chexi.getSeriesId(),
								true).get(pos);
						data = chekuan.getCarName();
						mMapSpin.put(position, pos);
						mCarSellInfo.setCarStyle(data);
					} else {
						Spinner spin3 = mSpinnerMap.get(3);
						spin3.setAdapter(new ArrayAdapter(mContext, android.R.layout.simple_spinner_item, new ArrayList()));
					}
					break;
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		}
	}

	/**
	 * Binds the views used later; mList must be set before refreshList runs.
	 */
	private void setupView() {
		mDate = (TextView) findViewById(R.id.datepick);
		mList = (ListView) findViewById(R.id.list);
		mImageView1 = (ImageView) findViewById(R.id.img1);
		mImageView2 = (ImageView) findViewById(R.id.img2);
		mImageView3 = (ImageView) findViewById(R.id.img3);
		mImageView4 = (ImageView) findViewById(R.id.img4);

	}

	/**
	 * Activity caches dialogs created through showDialog, so this builder runs on the first
	 * showDialog(1) only, and the same dialog is reused for every photo slot.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			dialog = new AlertDialog.Builder(CarSellActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("添加照片")
					.setSingleChoiceItems(R.array.addpic, m_choicePic_checkItemIndex,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									m_bChanged = false;
									m_choicePic_checkItemIndex = which;

									// The camera is told to write into m_cache_picture_path
									// through the "output" extra. The PIC_CAMERA result then crops
									// that file.
									if (m_choicePic_checkItemIndex == 0) {
										Intent intent2 = new Intent();
										intent2.setAction("android.media.action.IMAGE_CAPTURE");
										
										Bundle bundle = new Bundle();
										bundle.putParcelable(
												"output",
												Uri.parse("file://"
														+ m_cache_picture_path));
										intent2.putExtras(bundle);
										try {  
								             startActivityForResult(intent2, PIC_CAMERA);  
								         } catch (ActivityNotFoundException e) {  
								             Log.d("friend", e.getMessage());  
								             Toast.makeText(CarSellActivity.this, "没有找到可用的拍照程序",  
								                     Toast.LENGTH_LONG).show();  
								         }  
									} else if (m_choicePic_checkItemIndex == 1) {
										// The picker gets the same crop extras, so it may return
										// the cropped bitmap directly; PIC_SELECT handles both
										// that case and a plain URI.
										Intent intent2 = new Intent(
												Intent.ACTION_PICK, null);
										intent2.setType("image/*");
										setCropData(intent2);
										try {
											startActivityForResult( intent2, PIC_SELECT );
										} catch (ActivityNotFoundException e) {
											Log.d("friend", e.getMessage());
											Toast.makeText(CarSellActivity.this,
													"有找到可用的选择图片程序",
													Toast.LENGTH_LONG).show();
										}
									}
									dialog.dismiss();
								}
							})
					.setPositiveButton(R.string.cancle,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create();
			break;
		}
		return dialog;
	};
	
	/**
	 * Asks for a square 1:1 crop scaled to 256 × 256, with the bitmap returned in the result's
	 * "data" extra rather than in a file. A null intent is ignored.
	 */
	public void setCropData(Intent intent)
	{
		if(intent != null) {
			intent.putExtra("crop", "true");  
			intent.putExtra("aspectX",1); // 输出是X方向的比例  
			intent.putExtra("aspectY", 1);  
			intent.putExtra("outputX", 256);  
			intent.putExtra("outputY", 256);  
			intent.putExtra("scale", true);  
			intent.putExtra("return-data", true);  //读出数值
			intent.putExtra("noFaceDetection", true);  
		}
	}

	/**
	 * Camera results go to cropping, and crop results go to upload. Picker results go straight to
	 * upload when they carry a bitmap, or to cropping when they carry a URI.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch(requestCode) {
			case PIC_CAMERA:
		    // The camera result carries no data, because the photo is in the cache file; only
		    // resultCode is checked. The return skips the super call.
		    if (resultCode == RESULT_OK) {  
		        cropPhoto(m_cache_picture_path);  
		    }
			return;
			case PIC_SELECT:
				if (data != null) {
					Uri imageFileUri = data.getData();
					// A picker that returns no URI must have returned an already-cropped bitmap in
					// "data"; with neither, the user is told to try another image app.
					if(imageFileUri == null)
					{
						final Bitmap imagebmp = (Bitmap)data.getParcelableExtra("data");
						if(imagebmp == null)
						{
							Toast.makeText(CarSellActivity.this, "无法获取到图片数据,请尝试使用其他图片浏览器。",Toast.LENGTH_LONG).show();
							return;
						}
						getImageToView(data);
					}
					else
						cropPhotoUri( imageFileUri );
				} else {
					return;
				}
				break;
			case PIC_CROP:
				if ( data != null ) {
					final Bitmap imagebmp = (Bitmap)data.getParcelableExtra("data");
					if( imagebmp == null )
					{
						Toast.makeText(CarSellActivity.this, "无法获取到图片数据,请尝试使用其他图片浏览器。",Toast.LENGTH_LONG).show();
						return;
					}
					getImageToView( data );
				}

				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Builds the preview from the "data" bitmap and writes it as a quality-100 JPEG to temp.jpg in
	 * the face directory. It then shows the progress dialog and starts the upload. If the file
	 * cannot be written it returns with no message and no upload.
	 */
	private void getImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			Drawable drawable = new BitmapDrawable(this.getResources(), photo);

			this.mDrawable = drawable;
			final Bitmap imagebmp = photo;
			String userface = FileSys.GetFaceDir() + "temp.jpg";
			File saveFile = new File(userface);
			// save
			try {
				FileOutputStream out = new FileOutputStream(saveFile);
				imagebmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
			} catch (FileNotFoundException e) {
				Toast.makeText(this, "照片上传失败", Toast.LENGTH_SHORT).show();
				return;
			} catch (IOException e) {
				Toast.makeText(this, "照片上传失败", Toast.LENGTH_SHORT).show();
				return;
			}
			
			CommonHelper.showProgress(this, "正在上传照片......");
			new UploadImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userface);
		}
	}

	/**
	 * Opens the system crop action on the given file path. If it cannot start, a toast says so and
	 * the photo flow ends there.
	 */
	public void cropPhoto(String image) {
		cropPhotoUri(Uri.parse("file://" + image));
	}

	private void cropPhotoUri(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		setCropData(intent);
		try {
			startActivityForResult(intent, PIC_CROP);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "没有找到可用的裁剪程序", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Uploads the saved JPEG and returns the URL found in the response, or null on any failure.
	 */
	private class UploadImageTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPostExecute(String result) {
			if (result == null || result.length() == 0) {
				Toast.makeText(CarSellActivity.this, "上传图片失败", Toast.LENGTH_SHORT).show();
			} else {
				// mIndex and mImageView are read when the upload finishes, not when it started.
				mImageView.setImageDrawable(mDrawable);
				mListUploadImage.put(mIndex, result);
			}
			// The progress dialog closes after both success and failure.
			CommonHelper.closeProgress();
			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(String... params) {
			String fileName = params[0];
			File file = new File(fileName);
			Map<String, String> param = new HashMap<String, String>();
			String imageUrl = null;
			try {
				String strRet = NetWorkUtil
						.uploadSubmit(
								"http://upload.example:8081/fileload/servlet/Uploadify",
								param, file, "uploadImage");
				// The response must be a JSON array whose first object has "productImage". An
				// empty array, a missing key or a network error throws, is swallowed, and leaves
				// imageUrl null.
				JSONArray jsonArray = new JSONArray(strRet);
				JSONObject jsonObject = jsonArray.getJSONObject(0);
				imageUrl = jsonObject.getString("productImage");
			} catch (Exception e) {
			}

			return imageUrl;
		}

	}
}
