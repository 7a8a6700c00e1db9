/*
 * Shows the signed-in user's account page: user name, nickname, push device name and avatar, plus
 * buttons for nickname, password, phone, avatar and logout. When AndroidUtil.isYOUKE() is true,
 * the nickname, password, phone and avatar buttons do nothing. An avatar change runs through a
 * source dialog, camera or gallery, then a crop activity, then getImageToView. getImageToView
 * saves the bitmap under the face directory and starts a DoThread that uploads it. The worker
 * posts message 1001 to mHandler on the main thread, which closes the progress dialog, shows a
 * toast and, on success, broadcasts the uploaded file path.
 */
package cn.alvato.carbox.ui.more;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.UserInfo;
import cn.alvato.carbox.ui.BaseSwipeBackActivity;
import cn.alvato.carbox.ui.LeftAndRightActivity;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.friend.common.ImageLoaders;
import cn.alvato.user.UserManager;
import cn.alvato.util.FaceLoader;
import cn.alvato.util.FileSys;
import cn.alvato.util.ImageLoader;
import cn.alvato.util.MD5;
import cn.alvato.util.NetWorkUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.tsz.afinal.FinalDb;

import org.gl.android.utils.AndroidUtil;

public class accountActivity extends BaseSwipeBackActivity implements
		View.OnClickListener {
	private ImageButton goback;
	private Button m_Update_PWD;

	private Button m_Update_Nikename;

	private Button m_Update_Head;

	private ImageView m_Face;

	private TextView m_id;

	private TextView m_device;

	/**
	 * Last chosen item in the photo source dialog (0 camera, 1 gallery), also passed as the
	 * preselected item when the dialog is built.
	 */
	private int m_choicePic_checkItemIndex = 0;

	private boolean m_bChanged = false;

	/**
	 * Camera output file, the face directory plus "face.jpg". Set in onCreate, and later read back
	 * by onActivityResult for cropping.
	 */
	private String m_cache_picture_path;
	
	private Button mBtnLogout;
	
	private Button more_acount_update_sedend_tel;

	/**
	 * Request codes 1, 3 and 2 tell the camera, crop and gallery results apart in
	 * onActivityResult.
	 */
	private final int PIC_CAMERA = 1;

	/**
	 * Called by FaceLoader with a loaded bitmap, which then replaces the avatar shown in m_Face.
	 */
	private ImageLoader.ImageCallback mImageCallback = new ImageLoader.ImageCallback() {
		@Override
		public void imageLoaded(Bitmap imageDrawable, String url) {
			m_Face.setImageBitmap(imageDrawable);
		}
	};

	private TextView m_nickname;
	
	/**
	 * Written by the upload thread in UploadFace before it posts its result message. The handler
	 * then reads it to fill the broadcast's "path" extra.
	 */
	private String path;

	private final int PIC_CROP = 3;

	private final int PIC_SELECT = 2;
	/**
	 * Created while the activity is constructed, so messages from DoThread are handled on the main
	 * thread where views and toasts may be touched.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Every message here comes from DoThread with a Boolean in obj; only what 1001 (task 1
			// plus 1000) is acted on.
			Boolean ret = (Boolean) msg.obj;
			switch (msg.what) {
			// upload result: DoThread task 1 + 1000
			case 1001: {
				CommonHelper.closeProgress();
				if (ret) {
					Toast.makeText(accountActivity.this, "头像上传成功",
							Toast.LENGTH_LONG).show();
					
					// Other components listening for this action learn the local file that was
					// just uploaded as the new face.
					Intent intentBootCompleted = new Intent();
					
					intentBootCompleted.setAction("cn.alvato.USER_FACE_CHANGE");

					intentBootCompleted.putExtra("path", path);
					sendBroadcast(intentBootCompleted);
					
				} else {
					Toast.makeText(accountActivity.this, "头像上传失败",
							Toast.LENGTH_LONG).show();
				}

				break;
			}
			}
		}
	};

	protected void onCreate(Bundle paramBundle) {
		// Window features must be requested before any content view is set.
		requestWindowFeature(1);
		super.onCreate(paramBundle);
		setContentView(R.layout.more_account);
		// Must run before setupViews, which calls FaceLoader.getInstanse() for the current avatar.
		FaceLoader.Init(
				BitmapFactory.decodeResource(this.getResources(),
						R.drawable.def_avatar), "/citface/");
		this.setupViews();
		m_cache_picture_path = new StringBuilder(String.valueOf(FileSys
				.GetFaceDir())).append("face.jpg").toString();
        // A second load of the face URL into the same view, alongside the FaceLoader request in
        // setupViews.
        ImageLoaders imgLoad = new ImageLoaders(this);
        imgLoad
				.DisplayImage(NetWorkUtil.GetFaceUrl(UserManager.getInstance()
						.GetUserName()), this.m_Face);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Refreshed on every resume so a nickname changed in NickNameActivity shows on return.
		m_nickname.setText(UserManager.getInstance().GetNickName());
	}

	private void setupViews() {
		goback = (ImageButton) this.findViewById(R.id.more_acount_back);
		m_id = (TextView) findViewById(R.id.more_acount_id);

		m_Face = (ImageView) findViewById(R.id.more_acount_face);

		m_Update_Head = (Button) findViewById(R.id.more_acount_update_head);

		m_Update_Nikename = (Button) findViewById(R.id.more_acount_update_nikename);

		m_Update_PWD = (Button) findViewById(R.id.more_acount_update_pwd);

		more_acount_update_sedend_tel = (Button) findViewById(R.id.more_acount_update_sedend_tel);
		
		
		this.m_Update_Head.setOnClickListener(this);

		this.m_Update_Nikename.setOnClickListener(this);

		this.m_Update_PWD.setOnClickListener(this);
		
		this.more_acount_update_sedend_tel.setOnClickListener(this);

		this.goback.setOnClickListener(this);

		m_id.setText(UserManager.getInstance().GetUserName());
		m_nickname = (TextView) findViewById(R.id.more_acount_nikename);
		// A null nickname is shown as an empty string.
		m_nickname
				.setText(UserManager.getInstance().GetNickName() == null ? ""
						: UserManager.getInstance().GetNickName());

		// A non-null return is shown at once; mImageCallback also sets m_Face whenever the loader
		// calls it.
		Bitmap bitmap = FaceLoader.getInstanse().PushImageByUid(
				UserManager.getInstance().GetUserName(), mImageCallback);
		if (bitmap != null) {
			m_Face.setImageBitmap(bitmap);
		}


        m_device=(TextView) findViewById(R.id.more_acount_device);
        m_device.setText(UserManager.getInstance().GetUserName4Push());

        mBtnLogout = (Button)findViewById(R.id.more_logout);
        
        mBtnLogout.setOnClickListener(this);
                                       
	}

	public void choicePic() {
		// Id 1 matches the only case in onCreateDialog.
		showDialog(1);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.more_acount_back:{
			this.finish();
			break;
		}
		
		case R.id.more_logout:
		{
			// Logout clears the UserManager session and deletes every UserInfo row (null where
			// clause). It then sends message 8 to LeftAndRightActivity's handler and leaves the
			// screen.
			UserManager.getInstance().logout(this);
			
			FinalDb finalDB = FinalDb.create(this, "carbox.db");
			
			finalDB.deleteByWhere(UserInfo.class, null);
		    LeftAndRightActivity.mHandler.sendEmptyMessage(8);
			this.onBackPressed();
			break;
		}

		case R.id.more_acount_update_nikename: {
			if (AndroidUtil.isYOUKE()) // 游客身份
			{
				
			} else {
				Intent localIntent = new Intent(this, NickNameActivity.class);
				startActivity(localIntent);
			}
			break;
		}

		case R.id.more_acount_update_head: {
			// The camera output and temp files live in the face directory, so the avatar flow
			// stops here without an SD card.
			if (!FileSys.HasSdcard()) {
				Toast.makeText(this, "没有外部存储卡", 1).show();
				break;
			}
			
			if (AndroidUtil.isYOUKE()) // 游客身份
			{
				
			} 
			else {
				// Makes sure the face directory exists before the camera or cropper is asked to
				// write into it.
				FileSys.CheckFaceDir();
				choicePic();
			}
			break;
		}

		case R.id.more_acount_update_pwd: {
			if (AndroidUtil.isYOUKE()) // 游客身份
			{
				
			} else {
				startActivity(new Intent(this, UpdatePasswordActivity.class));
			}
			break;
		}
		
		// 更改手机号码
		case R.id.more_acount_update_sedend_tel: {
			if (AndroidUtil.isYOUKE()) // 游客身份
			{
				
			} else {
				startActivity(new Intent(this, SecendTelActivity.class));
			}
			break;
		}
		}
	}

	protected Dialog onCreateDialog(int paramInt) {

		Dialog dialog = null;
		switch (paramInt) {
		case 1: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle("添加照片");

			builder.setSingleChoiceItems(R.array.addpic,
					m_choicePic_checkItemIndex,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Choosing an item starts the matching activity right away; dismissing
							// is done for both choices, whether or not the launch succeeded.
							m_bChanged = false;
							m_choicePic_checkItemIndex = which;
							if (m_choicePic_checkItemIndex == 0) {
								Intent intent = new Intent();
								intent.setAction("android.media.action.IMAGE_CAPTURE"); 

								Bundle bundle = new Bundle();
								// The camera writes its full picture to m_cache_picture_path; the
								// PIC_CAMERA result then feeds that file to cropPhoto.
								bundle.putParcelable(
										"output",
										Uri.parse("file://"
												+ m_cache_picture_path));
								intent.putExtras(bundle);
								try {
									startActivityForResult(intent,
											PIC_CAMERA);
								} catch (ActivityNotFoundException e) {
									Log.d("friend", e.getMessage());
									Toast.makeText(accountActivity.this,
											"没有找到可用的拍照程序",
											Toast.LENGTH_LONG).show();
								}
							} else if (m_choicePic_checkItemIndex == 1) {
								// 打开相册
								Intent intent = new Intent("android.intent.action.PICK",
										null);
								intent.setType("image/*");
								// The gallery pick carries crop extras, so the picker may return
								// the cropped bitmap directly in the "data" extra.
								setCropData(intent);
								try {
									startActivityForResult(intent,
											PIC_SELECT);
								} catch (ActivityNotFoundException e) {
									Log.d("friend", e.getMessage());
									Toast.makeText(accountActivity.this,
											"有找到可用的选择图片程序",
											Toast.LENGTH_LONG).show();
								}
							}
							dialog.dismiss();
						}
					});

			builder.setPositiveButton(R.string.cancle,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;
		}
		}
		return dialog;
	};

	/**
	 * Asks for a square 1:1 crop scaled to 256 by 256, returned as a Bitmap in the "data" extra,
	 * which getImageToView reads. A null intent is ignored.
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

	protected void onActivityResult(int paramInt1, int paramInt2,
			Intent paramIntent) {
		// Camera and unmatched gallery results return without calling super; crop results and
		// handled gallery picks break to the super call below.
		switch (paramInt1) {
		case PIC_CAMERA: {
			// Only a confirmed capture is cropped; a cancelled camera leaves the old face file
			// untouched.
			if (paramInt2 == RESULT_OK) {
				cropPhoto(m_cache_picture_path);
			}
			return;
		}

		case PIC_SELECT: {
			if (paramIntent != null) {

				Uri curl = paramIntent.getData();

				// With no Uri, the picker must have returned the bitmap itself; without that there
				// is nothing to show, so the user is told to try another browser.
				if (curl == null) {
					Bitmap bitmap = paramIntent.getParcelableExtra("data");
					if (bitmap == null) {
						Toast.makeText(accountActivity.this,
								"无法获取到图片数据,请尝试使用其他图片浏览器。", Toast.LENGTH_LONG).show();
						return;
					}

					getImageToView(paramIntent);
					break;
				}

				// A returned Uri is cropped as it is, which reaches the same PIC_CROP handling
				// as the camera.
				cropPhoto(curl);
				break;
			}
			return;
		}
		case PIC_CROP: {
			if (paramIntent != null) {
				Bitmap bitmap = paramIntent.getParcelableExtra("data");
				if (bitmap == null) {
					Toast.makeText(accountActivity.this,
							"无法获取到图片数据,请尝试使用其他图片浏览器。", Toast.LENGTH_LONG).show();
					return;
				} else {
					getImageToView(paramIntent);
				}
			}
			break;
		}

		}
		super.onActivityResult(paramInt1, paramInt2, paramIntent);
	}

	/**
	 * Shows the bitmap, stores it in FaceLoader under the user's face URL, and writes it as a
	 * quality-100 JPEG to temp.jpg. It then copies temp.jpg to the MD5 of the URL plus ".jpg" and
	 * starts the upload. A failed write returns before any progress dialog or upload.
	 */
	private void getImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			Drawable drawable = new BitmapDrawable(photo);
			m_Face.setImageDrawable(drawable);
			FaceLoader.getInstanse().SetImage(
					NetWorkUtil.GetFaceUrl(UserManager.getInstance()
							.GetUserName()), photo);
			// GetFaceDir is concatenated directly, so it must end with a separator: "/sd/citface/"
			// gives "/sd/citface/temp.jpg".
			String userface = String.format("%stemp.jpg", FileSys
					.GetFaceDir());

			File f = new File(userface);
			FileOutputStream b;
			try {
				b = new FileOutputStream(f);
				photo.compress(Bitmap.CompressFormat.JPEG, 100, b);
				b.close();
			} catch (FileNotFoundException e) {
				Toast.makeText(this, "头像保存失败", Toast.LENGTH_LONG).show();
				return;
			} catch (IOException e) {
				Toast.makeText(this, "头像保存失败", Toast.LENGTH_LONG).show();
				return;
			}
			String url = NetWorkUtil.GetFaceUrl(UserManager
					.getInstance().GetUserName());
			FileSys.copyFile(userface, new StringBuilder(String
					.valueOf(FileSys.GetFaceDir()))
					.append(MD5.MD5(url)).append(".jpg").toString(),
					true);
			CommonHelper.showProgress(this, "正在上传头像......");
			// Task 1 reports back through mHandler, which closes the progress dialog opened just
			// above.
			new Thread(new DoThread(1, userface))
					.start();
		}
	}

	public void cropPhoto(String path) {
		cropPhoto(Uri.parse("file://" + path));
	}

	private void cropPhoto(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		setCropData(intent);
		try {
			startActivityForResult(intent, PIC_CROP);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "没有找到可用的裁剪程序", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Runs off the main thread. Task 1 uploads and posts what + 1000 = 1001 with the Boolean
	 * result. Task 2 uploads without reporting, and other values do nothing.
	 */
	public class DoThread implements Runnable {
		int what = 0;
		Object obj = null;

		public DoThread(int what, Object obj) {
			this.what = what;
			this.obj = obj;
		}

		@Override
		public void run() {
			switch (what) {
			case 1: {

				boolean ret = UploadFace();

				Message msg = Message.obtain(mHandler,
						what + 1000, Boolean.valueOf(ret));
				mHandler.sendMessage(msg);

				break;
			}
			case 2: {
				UploadFace();
				break;
			}
			}
		}

		private boolean UploadFace() {
			// Stored before uploading so the handler can broadcast this path once the result
			// arrives.
			path = (String)obj;
			return NetWorkUtil.UploadFace(
					UserManager.getInstance().GetUserName(), (String) obj);
		}

	}
}

/**
 * @brief 在线头像更改
 * 
 * 
 */
