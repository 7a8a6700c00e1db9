/*
 * Composes a message to one or more friends, with optional text, image and map location, and posts
 * it to a server. onCreate can prefill one recipient from the "carid"/"carname" extras, and
 * setupView wires the click handlers. Each click starts another activity whose result comes back
 * through onActivityResult: request 4 is the friend picker, the camera or gallery pick then crop
 * path ends in UploadImage, and the POI pick ends in initMapData. The upload callback and
 * initMapData fill the uploadImageUrl and coor fields, which sendFriendMessage reads at send time.
 * An image whose upload has not yet succeeded is therefore not sent.
 */
package cn.alvato.friend.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.alvato.carbox.CarBoxApp;
import cn.alvato.carbox.R;
import cn.alvato.carbox.data.MapInfo;
import cn.alvato.carbox.data.SharedAdapter;
import cn.alvato.carbox.ui.BaseSwipeBackActivity;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.friend.common.CommonAjaxCallBack;
import cn.alvato.util.FileSys;
import cn.alvato.friend.common.FriendInfo;
import cn.alvato.friend.common.RecipientsEditor;
import cn.alvato.friend.common.Tips;
import cn.alvato.friend.data.ImageUpload;
import cn.alvato.friend.data.UserManger;
import cn.alvato.map.PoiSearchActivity;

import com.baidu.mapapi.model.LatLng;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxParams;

import org.gl.android.utils.AndroidUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 发图片消息
 */
public class MessageActivity extends BaseSwipeBackActivity implements View.OnClickListener {

	private EditText m_msg;

	/**
	 * Holds the chosen recipients; its getIds() string is both the emptiness check in SendMsg and
	 * the "uids" parameter posted to the server.
	 */
	private RecipientsEditor m_carids;

	private ImageButton goback;

	/** 选择一个或多个好友 */
	private ImageButton m_btnAdd;
	/** 重新上传 */
	private ImageView m_img_retry_upload;

	/** 必须选择一个好友才能发送 */
	private Button map_message_send;

	private ImageView m_img;

	private boolean m_bisme = true;

	/**
	 * Last list returned by the friend picker; its entries are copied into m_recverslist.
	 */
	private ArrayList<FriendInfo> m_recvers;

	/** 最终要传递到服务器的好友列表 */
	private ArrayList<FriendInfo> m_recverslist = new ArrayList<FriendInfo>();
	/**
	 * Set in setupView; the camera writes its full-size photo here and cropPhoto then reads it
	 * back.
	 */
	private String m_cache_picture_path;

	/**
	 * Remembers the last choice so the dialog shows it checked: 0 is the camera, 1 is the gallery.
	 */
	private int m_choicePic_checkItemIndex = 0;

	private boolean m_bChanged = false;

	/**
	 * Request codes matched by the switch in onActivityResult; as constant case labels they must
	 * stay distinct from each other, from 4 and from REQUESTCODE_POI_PICK.
	 */
	private final int PIC_CAMERA = 1;

	private final int PIC_CROP = 3;
	private final int PIC_SELECT = 2;
	private String mUploadFile = "";
	private LinearLayout m_carinfo;
	/**
	 * Extra keys for the address text and the "lon,lat" coordinate string, read by initMapData
	 * from both the launch intent and the repacked POI result.
	 */
	public static final String KEY_GPS_ADDR = "KEY_GPS_ADDR";
	public static final String KEY_GPS_COOR = "KEY_GPS_COOR";

	/** 加入地理位置 */
	private TextView message_image_map_add;
	private ImageView message_image_map, mapImageView;
	/**
	 * Coordinate as "lon,lat": onClick parses the first part as longitude and the second as
	 * latitude; null until a location is chosen or passed in.
	 */
	protected String coor;
	/**
	 * Set only by a successful upload callback and sent as the "image" parameter.
	 */
	protected String uploadImageUrl;

	/**
	 * Must run after setContentView so the findViewById lookups succeed; it ends by loading any
	 * location passed in the launch intent.
	 */
	private void setupView() {

		m_msg = (EditText) findViewById(R.id.map_message_text);

		m_carids = (RecipientsEditor) findViewById(R.id.recipients_editor);

		goback = (ImageButton) findViewById(R.id.map_message_back);

		map_message_send = (Button) findViewById(R.id.map_message_send);

		goback.setOnClickListener(this);

		map_message_send.setOnClickListener(this);

		m_btnAdd = (ImageButton) findViewById(R.id.btnsearch);
		m_btnAdd.setOnClickListener(this);
		m_img = (ImageView) findViewById(R.id.message_image);
		m_img.setOnClickListener(this);
		m_img_retry_upload = (ImageView) findViewById(R.id.message_image_retry);
		m_img_retry_upload.setOnClickListener(this);
		message_image_map_add = (TextView) findViewById(R.id.message_image_map_add);
		message_image_map_add.setOnClickListener(this);
		mapImageView = (ImageView) findViewById(R.id.mapView);
		m_cache_picture_path = FileSys.GetFaceDir() + "imagemessage.jpg";

		initMapData(getIntent());
	}

	private void initMapData(Intent data) {
		// Acts only when both extras are non-empty; otherwise the previous label and coor are
		// kept.
		if (!TextUtils.isEmpty(data.getStringExtra(KEY_GPS_ADDR)) && !TextUtils.isEmpty(data.getStringExtra(KEY_GPS_COOR))) {
			message_image_map_add.setText(data.getStringExtra(KEY_GPS_ADDR));
			coor = data.getStringExtra(KEY_GPS_COOR);
			CarBoxApp app = (CarBoxApp) getApplication();
			// The preview bitmap is shared through the application object and skipped if absent or
			// recycled, then trimmed to its middle third by imageCrop.
			if (app.bitmap != null && !app.bitmap.isRecycled()) {
				mapImageView.setImageBitmap(imageCrop(app.bitmap));
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		/** 返回 */
		case R.id.map_message_back:
			finish();
			break;
		/** 发送 */
		case R.id.map_message_send:
			SendMsg();
			break;
		/** 查找且选择更多用户 */
		case R.id.btnsearch:
			showWindow(v);
			break;
		/** 选择图片上传 */
		case R.id.message_image:
			SelectImage();
			break;
		/** 显示地理位置 */
		case R.id.message_image_map_add:
			/** 添加地图的位置 */
			Intent intent = new Intent();
			MapInfo mp = new MapInfo();
			// Example: coor "116.4,39.9" gives lon 116.4 and lat 39.9, so the picker opens at the
			// chosen point.
			if (!TextUtils.isEmpty(coor)) {
				mp.setLon(Double.parseDouble(coor.split(",")[0]));
				mp.setLat(Double.parseDouble(coor.split(",")[1]));
			} else {
				// With no chosen point yet, the picker opens at the stored current location.
				LatLng geo = SharedAdapter.getNowLocal(getApplicationContext());
				mp.setLat(geo.latitude);
				mp.setLon(geo.longitude);
			}
			intent.putExtra("DATA_MAPINFO", mp);
			intent.setClass(this, PoiSearchActivity.class);
			intent.putExtra("DATA_MAPINFO", mp);
			intent.putExtra(PoiSearchActivity.KEY_REQUESTCODE, PoiSearchActivity.REQUESTCODE_POI_PICK);
			// The picked place returns in onActivityResult under REQUESTCODE_POI_PICK.
			CommonHelper.startActivityByIntentForResult(this, intent, PoiSearchActivity.REQUESTCODE_POI_PICK);
			break;
		/** 重新上传图片 */
		case R.id.message_image_retry:
			// Resends the temp.jpg that getImageToView last wrote.
			UploadImage(getTempJpgFilePath());
			break;
		default:
			break;
		}
	}

	/** 获取临时jpg位置 */
	public String getTempJpgFilePath() {
		// Same file that getImageToView writes and the retry button uploads again.
		return String.format("%stemp.jpg", FileSys.GetFaceDir());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Android requires window features to be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.map_message);

		//可以从另外的页面传过来一个需要发送的单人
		FriendInfo info = new FriendInfo();
		String carid = getIntent().getStringExtra("carid");
		if (carid != null && !"".equals(carid)) {
			// carid must be a decimal integer; Integer.parseInt throws NumberFormatException
			// otherwise.
			info.fid = Integer.parseInt(carid);
			info.name = getIntent().getStringExtra("carname");
			m_recverslist.add(info);
		}

		setupView();
		// Runs after setupView because m_carids is assigned there.
		m_carids.AddFriends(m_recverslist);
		showButtonTip();
		m_msg.requestFocus();

	}

	public String getTile() {
		String msg = m_msg.getText().toString();
		// Example: "Hello there friend" (18 chars) becomes "Hello th..."; texts of 8 chars or
		// fewer are returned unchanged.
		if (msg.length() > 8) {
			msg = msg.substring(0, 8);
			msg = msg + "...";
		}
		return msg;
	}

	public String getCarId() {
		return m_carids.getIds();
	}

	public String getMsg() {
		return m_msg.getText().toString();

	}

	public String getImgUrl() {
		return mUploadFile;

	}

	private void SendMsg() {

		String strMsg;

		if (m_msg.getText() == null)
			strMsg = "";
		else
			strMsg = m_msg.getText().toString();

		// Recipients are the only required input; an empty text is allowed, so a message can carry
		// only an image or a location.
		if (m_carids.getIds() == null || m_carids.getIds().length() == 0) {
			m_carids.setError(getString(R.string.tip_notnull));
			m_carids.requestFocus();
		} else {
			if (strMsg == null || strMsg.equalsIgnoreCase("")) {
				strMsg = "";
			}
			// Hides the keyboard before the asynchronous post starts.
			cn.alvato.friend.common.CommonHelper.hideSoftInputKeyBoard(this);
			// 发送服务器
			sendFriendMessage(strMsg, m_carids.getIds());

		}
	}

	/**
	 * 发送给uids
	 * 
	 * @param strMsg
	 * @param uids
	 */
	private void sendFriendMessage(String strMsg, String uids) {
		FinalHttp fh = new FinalHttp();
		AjaxParams params = new AjaxParams();
		// uid and pushid both carry the logged-in user's own ID.
		params.put("uid", String.valueOf(UserManger.getInstance().getID()));// 本机
		params.put("pushid", String.valueOf(UserManger.getInstance().getID()));
		params.put("name", UserManger.getInstance().getName());
		params.put("msg", strMsg);
		params.put("uids", uids);
		// "image" and "coor" are added only when set, so the server sees just what the user
		// attached.
		if (!TextUtils.isEmpty(uploadImageUrl)) {
			params.put("image", uploadImageUrl);
		}

		if (!TextUtils.isEmpty(coor)) {
			params.put("coor", coor);
		}
		fh.post("http://www.friendmsg.example:82/citapi/sendmsg", params, new CommonAjaxCallBack<String>(this) {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				try {
					JSONObject obj = new JSONObject(t);
					// Success needs "isok" true; otherwise the thrown exception is routed to
					// CommonAjaxCallBack.onFailure, the same handler network errors reach, with a
					// null cause.
					if (obj.optBoolean("isok")) {
						Tips.show(R.string.succuess);
					} else {
						throw new Exception("send fail,return false");
					}
				} catch (Exception e) {
					e.printStackTrace();
					onFailure(e.getCause(), e.getMessage());
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the pending tip runnable so it cannot run after the activity is gone.
		if (mhandlerfortip != null) {
			mhandlerfortip.removeCallbacksAndMessages(null);
		}
	}

	Handler mhandlerfortip;

	private void showButtonTip() {
		mhandlerfortip = new Handler();
		mhandlerfortip.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Shows the location hint once per user: the preference stores "true" under the
				// user's ID, which is checked first.
				if (!"true".equals(AndroidUtil.getValueFromSharePreferences(KEY_TIP_HASSHOWTIP_GEOPOINT_SHARE, UserManger.getInstance().getID() + ""))) {
					Tips.show(message_image_map_add, "您的好友将会通过您分享的位置点找到您");
					AndroidUtil.saveToSharePreferences(KEY_TIP_HASSHOWTIP_GEOPOINT_SHARE, UserManger.getInstance().getID() + "", "true");
				}
			}
		}, 2000);
	}

	private final String KEY_TIP_HASSHOWTIP_GEOPOINT_SHARE = "KEY_TIP_HASSHOWTIP_GEOPOINT_SHARE";

	// 显示选择好友页面
	private void showWindow(final View parent) {
		Intent intent = new Intent(this, PYFriendsSelectActivity.class);
		// Request code 4 is handled by the friend-list case in onActivityResult.
		CommonHelper.startActivityByIntentForResult(this, intent, 4);
		// 暂且解决一下快速点的问题
		parent.setClickable(false);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				parent.setClickable(true);
			}
		}, 3000);
	}

	// 选择图片
	private void SelectImage() {
		// showDialog builds the dialog through onCreateDialog once per id and reuses it after
		// that.
		showDialog(1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(getString(R.string.title_pick_image));
			builder.setSingleChoiceItems(R.array.addpic, m_choicePic_checkItemIndex, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					m_bChanged = false;
					m_choicePic_checkItemIndex = i;
					if (m_choicePic_checkItemIndex == 0) {
						Intent intent = new Intent();

						intent.setAction("android.media.action.IMAGE_CAPTURE");

						Bundle extras = new Bundle();

						// With EXTRA_OUTPUT set, the camera writes to the cache path and the
						// result may carry no data, so the PIC_CAMERA case reads the path instead.
						extras.putParcelable(MediaStore.EXTRA_OUTPUT, Uri.parse("file://" + m_cache_picture_path));

						intent.putExtras(extras);

						try {
							startActivityForResult(intent, PIC_CAMERA);
						} catch (ActivityNotFoundException e) {
							Log.d("friend", e.getMessage());
							Tips.show(e.getMessage());
						}

					} else if (m_choicePic_checkItemIndex == 1) {
						Intent intent = new Intent("android.intent.action.PICK", null);
						intent.setType("image/*");
						// Crop extras let some pickers return a cropped bitmap directly in "data";
						// PIC_SELECT handles that case when getData() is null.
						setCropData(intent);
						try {
							startActivityForResult(intent, PIC_SELECT);
						} catch (ActivityNotFoundException e) {
							Log.d("friend", e.getMessage());
							Tips.show(e.getMessage());
						}

					}
					dialogInterface.dismiss();
				}
			});
			builder.setPositiveButton(R.string.cancle, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
			});
			dialog = builder.create();
			break;
		default:
			break;
		}
		return dialog;
	};

	/**
	 * Asks for a square 1:1 crop scaled to 256x256, returned as the "data" parcelable extra
	 * (return-data) that getImageToView reads; a null intent is ignored.
	 */
	public void setCropData(Intent intent) {
		if (intent != null) {
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 256);
			intent.putExtra("outputY", 256);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", true);

		}
	}

	/**
	 * 处理拍照、选图、裁剪、选好友及选位置的返回结果
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PIC_CAMERA:
			// Only a successful capture proceeds to cropping the cached file.
			if (resultCode == RESULT_OK) {
				String path = m_cache_picture_path;
				cropPhoto(path);
			}
			return;
		case PIC_SELECT:
			// No resultCode check here; a cancelled pick is recognised by missing data.
			if (data == null)
				return;
			Uri file = data.getData();
			// With no URI, the picker already returned a cropped bitmap, so it is used directly;
			// with a URI, the image is cropped first.
			if (file == null) {
				Bitmap m_bitmap = data.getParcelableExtra("data");
				if (m_bitmap == null) {
					Tips.show(R.string.tip_notnull);
					return;
				}
				getImageToView(data);
			} else {
				Uri pathUri = data.getData();
				cropPhoto(pathUri);
			}
			break;
		case PIC_CROP:
			if (data != null) {
				Bitmap m_bitmap = data.getParcelableExtra("data");
				if (m_bitmap == null) {
					Tips.show(R.string.tip_notnull);
					return;
				}

				getImageToView(data);

			}
			break;
		// 返回好友列表
		case 4:
			if (data == null)
				return;
			// 取出好友列表保存到m_recverslist中
			Bundle bundle = data.getExtras();

			// Replaces the earlier selection rather than merging with it.
			m_recverslist.clear();

			if (bundle == null)
				return;

			String strName = "";

			m_recvers = bundle.getParcelableArrayList("Bundle-data-selectedlist");
			if (m_recvers != null) {
				for (int i = 0; i < m_recvers.size(); i++) {
					FriendInfo info = m_recvers.get(i);
					strName += info.name;
					strName += ";";
				}
				m_recverslist.addAll(m_recvers);
			}
			System.out.println(m_recverslist.size() + "///////");
			m_carids.AddFriends(m_recverslist);
			break;
		case PoiSearchActivity.REQUESTCODE_POI_PICK:
			if (data == null)
				return;
			MapInfo mMapinfo = data.getParcelableExtra("DATA_MAPINFO");
			if (mMapinfo == null)
				return;
			// Repacks the pick under the KEY_GPS_* extras so initMapData can parse it the same way
			// as the launch intent.
			data.putExtra(KEY_GPS_ADDR, mMapinfo.getAddre());
			data.putExtra(KEY_GPS_COOR, mMapinfo.getGps());
			initMapData(data);
			break;
		default:
			break;
		}
		// Reached only by cases that break; the early returns skip the super call.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 调用图片截取功能
	 * 
	 * @param image
	 */

	public void cropPhoto(String image) {
		cropPhoto(Uri.parse("file://" + image));
	}

	private void cropPhoto(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		setCropData(intent);

		try {
			// The broad catch also covers a missing crop activity; the user only sees a tip.
			startActivityForResult(intent, PIC_CROP);
		} catch (Exception e) {
			e.printStackTrace();
			Tips.show(e.getMessage());
		}
	}

	/**
	 * 获取图片
	 * 
	 * @param data
	 */
	private void getImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			// Shows the bitmap, saves it as a quality-100 JPEG to temp.jpg, then uploads that
			// file; if the write fails, a tip is shown and the upload is skipped.
			Bitmap photo = extras.getParcelable("data");

			Drawable drawable = new BitmapDrawable(photo);
			m_img.setImageDrawable(drawable);

			String userface = getTempJpgFilePath();
			File saveFile = new File(userface);
			FileOutputStream outStream;
			try {
				outStream = new FileOutputStream(saveFile);
				photo.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
				outStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Tips.show(e.getMessage());
				return;
			} catch (IOException e) {
				e.printStackTrace();
				Tips.show(e.getMessage());
				return;
			}
			UploadImage(userface);
		}
	}

	// 上传图片
	private void UploadImage(String file) {
		ImageUpload imgup = new ImageUpload();
		imgup.upload(new CommonAjaxCallBack<String>(this) {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				try {
					JSONObject ret = new JSONObject(t);
					// Needs "success" true, a non-empty "getFileInfos" array and a non-empty
					// "photopath" in its first element; any gap goes to onFailure, and the last
					// good URL stays in uploadImageUrl.
					if (ret.optBoolean("success")) {
						JSONArray ja = ret.optJSONArray("getFileInfos");
						if (ja != null && ja.length() > 0) {
							String imageUrl = ja.optJSONObject(0).optString("photopath");
							if (!TextUtils.isEmpty(imageUrl)) {
								MessageActivity.this.uploadImageUrl = imageUrl;
							} else {
								throw new Exception("upload fail,the url  is null");
							}
						} else {
							throw new Exception("upload fail,the finleInfo is null");
						}
					} else {
						throw new Exception("upload fail,return false");
					}
				} catch (Exception e) {
					e.printStackTrace();
					onFailure(e.getCause(), e.getMessage());
				}
			}
		}, file);
	}

	/**
	 * 截取图片中间三分之一高度的部分
	 * 
	 */
	public Bitmap imageCrop(Bitmap bitmap) {
		// 获取这个图片的宽和高
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int retX = 0;// 左上角x坐标
		// retY is both the top offset and the height: for h=300 the slice covers rows 100 to 199
		// at full width; h must be at least 3 for the height to be positive.
		int retY = h / 3;
		return Bitmap.createBitmap(bitmap, retX, retY, w, retY);
	}

	/**
	 * List adapter that shows each string in its own TextView.
	 */
	class Adapter extends BaseAdapter {

		List<String> list;

		public Adapter(List<String> list) {
			this.list = list;
		}

		public int getCount() {

			return list.size();
		}

		public Object getItem(int position) {

			return null;
		}

		public long getItemId(int position) {

			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh TextView on every call without reusing convertView, passing no
			// parent.
			TextView text = (TextView) LayoutInflater.from(MessageActivity.this).inflate(R.layout.textview, null);
			text.setText(list.get(position));
			return text;
		}

	}
}
