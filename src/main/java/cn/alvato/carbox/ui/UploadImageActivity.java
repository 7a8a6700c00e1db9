/*
 * Lets the user pick a car photo from the camera or the gallery, crops it to 256 by 256, saves it
 * and uploads it on a worker thread. The dialog from onCreateDialog starts either a camera capture
 * written to m_cache_picture_path or a gallery pick that carries crop extras. onActivityResult
 * sends camera results to the crop activity. Gallery results go to cropping or, when a bitmap came
 * back directly, to getImageToView, and crop results go to getImageToView. getImageToView caches
 * the bitmap in FaceLoader, writes it to temp.jpg, copies it, and starts DoThread, whose result
 * mHandler turns into a toast and, on success, a broadcast.
 */
package cn.alvato.carbox.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.alvato.carbox.R;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.user.UserManager;
import cn.alvato.util.FaceLoader;
import cn.alvato.util.FileSys;
import cn.alvato.util.MD5;
import cn.alvato.util.NetWorkUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class UploadImageActivity extends Activity {

	/**
	 * File the camera is told to write its capture to; cropPhoto later reopens it through a file
	 * URI.
	 */
	private String m_cache_picture_path;
	/**
	 * Last chosen dialog item, used to preselect it next time. 0 starts the camera and 1 the
	 * gallery, matching the order of the string array the dialog lists.
	 */
	private int m_choicePic_checkItemIndex = 0;
	private boolean m_bChanged = false;
	/**
	 * Request codes matched in onActivityResult; they only need to stay distinct.
	 */
	private final int PIC_CAMERA = 1;
	private final int PIC_CROP = 3;
	private final int PIC_SELECT = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_img);
		findViewById(R.id.up_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectUpImg();
			}
		});
		FaceLoader.Init(
				BitmapFactory.decodeResource(getResources(), R.drawable.new_car_face),
				"/citface/");
		m_cache_picture_path = FileSys.GetFaceDir() + "carface.jpg";
	}

	private void selectUpImg() {
		// showDialog keeps the dialog built by onCreateDialog for id 1, so it is created once per
		// activity instance and reused.
		showDialog(1);
	}

	@Override
	protected Dialog onCreateDialog(int dlgid) {
		Dialog dialog = null;
		switch (dlgid) {
		case 1: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle("添加照片");
			builder.setSingleChoiceItems(R.array.addpic,
					m_choicePic_checkItemIndex,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							m_bChanged = false;
							m_choicePic_checkItemIndex = which;
							if (m_choicePic_checkItemIndex == 0) {
								Intent cameraIntent = new Intent();
								cameraIntent
										.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
								Bundle localBundle = new Bundle();
								// The output extra makes the camera save the full image to the
								// cache file, which is why the PIC_CAMERA branch crops that file
								// instead of reading the result intent.
								localBundle
										.putParcelable(
												"output",
												Uri.parse("file://"
														+ m_cache_picture_path));
								cameraIntent.putExtras(localBundle);
								try {
									startActivityForResult(cameraIntent,
											PIC_CAMERA);
								} catch (ActivityNotFoundException ex) {
									Log.d("friend", ex.getMessage());
									Toast.makeText(UploadImageActivity.this,
											"没有找到可用的拍照程序",
											Toast.LENGTH_LONG).show();
								}
							} else if (m_choicePic_checkItemIndex == 1) {
								Intent pickIntent = new Intent(
										"android.intent.action.PICK", null);
								pickIntent.setType("image/*");
								// Crop extras go on the pick intent too, so a gallery that honours
								// them returns a cropped bitmap in the data extra.
								setCropData(pickIntent);
								try {
									startActivityForResult(pickIntent,
											PIC_SELECT);
								} catch (ActivityNotFoundException ex) {
									Log.d("friend", ex.getMessage());
									Toast.makeText(UploadImageActivity.this,
											"有找到可用的选择图片程序",
											Toast.LENGTH_LONG).show();
								}
							}

							dialog.dismiss();
						}
					});
			builder.setPositiveButton(R.string.cancle,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
		}
			break;
		}
		return dialog;
	}

	public void setCropData(Intent intent) {
		if (intent != null) {
			// Requests a 1:1 crop scaled to 256 by 256 and returned in the result's data extra
			// rather than in a file; getImageToView reads that extra.
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 256);
			intent.putExtra("outputY", 256);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", true);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		Bitmap m_bitmap;

		switch (requestCode) {
		case PIC_CAMERA:
			// A cancelled capture does nothing, and the method returns without calling super.
			if (resultCode == Activity.RESULT_OK) {
				cropPhoto(m_cache_picture_path);
			}
			return;

		case PIC_SELECT:
			if (intent == null)
				return;

			Uri imageFileUri = intent.getData();
			// With no URI, the data extra is taken as the finished bitmap and goes straight to
			// getImageToView. With a URI, the image goes through the crop activity first.
			if (imageFileUri == null) {
				m_bitmap = (Bitmap) intent
						.getParcelableExtra("data");
				if (m_bitmap == null) {
					Toast.makeText(UploadImageActivity.this,
							"无法获取到图片数据,请尝试使用其他图片浏览器。", Toast.LENGTH_LONG)
							.show();
					return;
				}
				getImageToView(intent);
			} else {
				imageFileUri = intent.getData();
				cropPhotoUri(imageFileUri);
			}
			break;

		case PIC_CROP:
			if (intent == null)
				break;
			m_bitmap = (Bitmap) intent.getParcelableExtra("data");
			if (m_bitmap == null) {
				Toast.makeText(UploadImageActivity.this,
						"无法获取到图片数据,请尝试使用其他图片浏览器。", Toast.LENGTH_LONG).show();
				return;
			}
			getImageToView(intent);
			break;

		default:
			break;
		}

		// Reached only for gallery results with a URI or a valid bitmap, crop results, and unknown
		// codes; the other cases return early.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private void getImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			new BitmapDrawable(photo);
			// The new bitmap is cached under the user's car face URL before the upload starts.
			FaceLoader.getInstanse().SetImage(
					NetWorkUtil.GetCarFaceUrl(UserManager.getInstance()
							.GetUserName()), photo);
			// temp.jpg is rewritten at JPEG quality 100 on each pick and is the file DoThread
			// uploads. A write failure returns here, so neither the progress dialog nor the upload
			// starts.
			String userface = String.format("%stemp.jpg", FileSys.GetFaceDir());
			File saveFile = new File(userface);
			try {
				FileOutputStream outStream = new FileOutputStream(saveFile);
				photo.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
				outStream.close();
			} catch (FileNotFoundException e) {
				Toast.makeText(UploadImageActivity.this, "头像上传失败",
						Toast.LENGTH_LONG).show();
				return;
			} catch (IOException e) {
				Toast.makeText(UploadImageActivity.this, "头像上传失败",
						Toast.LENGTH_LONG).show();
				return;
			}
			String url = NetWorkUtil.GetCarFaceUrl(UserManager.getInstance()
					.GetUserName());
			// The copy is named from the MD5 of the same car face URL used as the FaceLoader key
			// above.
			FileSys.copyFile(userface,
					FileSys.GetFaceDir() + MD5.MD5(url) + ".jpg", true);
			// The progress dialog stays open until mHandler gets message 1001.
			CommonHelper.showProgress(this, "正在上传爱车头像......");
			new Thread(new DoThread(1, userface)).start();
		}
	}

	public void cropPhoto(String image) {
		cropPhotoUri(Uri.parse("file://" + image));
	}

	private void cropPhotoUri(Uri uri) {
		// Depends on some installed activity handling this crop action; if none does, the
		// exception is caught and a toast shown.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		setCropData(intent);
		try {
			startActivityForResult(intent, PIC_CROP);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(UploadImageActivity.this, "没有找到可用的裁剪程序",
					Toast.LENGTH_LONG).show();
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Holds UploadFace's return value, so true here means the upload succeeded.
			Boolean bError = (Boolean) msg.obj;
			switch (msg.what) {
			case 1001: {
				CommonHelper.closeProgress();
				if (bError) {
					Toast.makeText(UploadImageActivity.this, "头像上传成功",
							Toast.LENGTH_LONG).show();
					Intent intent = new Intent();
					// Sent only on success, so receivers of this action hear only of faces that
					// were uploaded.
					intent.setAction("cn.alvato.USER_FACE_CHANGE");
					sendBroadcast(intent);
				} else {
					Toast.makeText(UploadImageActivity.this, "头像上传失败",
							Toast.LENGTH_LONG).show();
				}
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Holds an action code and its argument. Code 1 uploads the file path in obj and reports to
	 * mHandler with what plus 1000, which is 1001.
	 */
	public class DoThread implements Runnable {
		int what = 0;
		Object obj = null;

		public DoThread(int what, Object obj) {
			this.what = what;
			this.obj = obj;
		}

		private boolean UploadFace() {
			return NetWorkUtil.UploadCarFace(UserManager.getInstance()
					.GetUserName(), (String) obj);
		}

		@Override
		public void run() {
			switch (what) {
			case 1: {
				boolean bret = UploadFace();
				// mHandler was created with the activity on the UI thread, so this message is
				// handled there and can touch views and dialogs.
				Message msg = Message.obtain(mHandler,
						what + 1000, bret);
				mHandler.sendMessage(msg);
				break;
			}
			case 2:
				UploadFace();
			default:
				break;
			}
		}
	}
}
