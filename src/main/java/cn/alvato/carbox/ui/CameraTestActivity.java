/*
 * Scans a QR code from the camera. onCreate adds a SurfaceView and onResume opens the camera; the
 * preview starts only once both the camera and the surface holder exist, whichever of onResume or
 * surfaceCreated comes second. Each preview frame goes to ZXing's QRCodeReader. The first
 * successful decode releases the camera, shows the text, plays a beep and finishes with the
 * result. onPause releases the camera whenever it is open.
 */
package cn.alvato.carbox.ui;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.alvato.carbox.R;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * QR code scanner: decodes the camera preview frames and returns the text of the first code
 * found as String extra "Code" with RESULT_OK.
 */
public class CameraTestActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	private Camera mCamera;
	private SurfaceHolder mHolder;
	private TextView scanText;
	private QRCodeReader mReader = new QRCodeReader();
	/**
	 * Set on the first decode, so frames already queued before the callback is removed are
	 * ignored.
	 */
	private boolean mDecoded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is set, so this runs first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zbar_capture);
		scanText = (TextView) findViewById(R.id.scanText);
		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		((FrameLayout) findViewById(R.id.cameraPreview)).addView(preview);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Opens the first back-facing camera. It throws RuntimeException when the camera is
			// busy or missing; the screen then shows a message and no preview.
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			e.printStackTrace();
			mCamera = null;
			scanText.setText("无法打开摄像头");
			return;
		}
		startPreview();
	}

	@Override
	protected void onPause() {
		releaseCamera();
		super.onPause();
	}

	private void startPreview() {
		// Called from both onResume and surfaceCreated; whichever arrives first returns here, and
		// the second call starts the preview.
		if (mCamera == null || mHolder == null) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(mHolder);
			// Rotates only the displayed preview for portrait; the frame bytes passed to
			// onPreviewFrame keep the sensor's orientation.
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// The callback is cleared before stopping, so no frame is delivered for a released
			// camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so that a later startPreview waits for a new surface instead of using a dead
		// one.
		mHolder = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (mDecoded || data == null) {
			return;
		}
		// For a 640x480 preview, the source reads the first 640*480 = 307200 bytes as the
		// luminance grid, with no crop and no mirroring.
		Camera.Size size = camera.getParameters().getPreviewSize();
		// 预览帧为NV21格式, 前width*height字节为亮度
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width,
				size.height, 0, 0, size.width, size.height, false);
		try {
			Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			mDecoded = true;
			onDecoded(result.getText());
		} catch (ReaderException e) {
			// 本帧没有二维码
		} finally {
			// Runs after every attempt, whether it succeeded or not, so no reader state carries
			// from one frame into the next.
			mReader.reset();
		}
	}

	private void onDecoded(String code) {
		releaseCamera();
		scanText.setText(code);
		// create returns null when the sound cannot be prepared, hence the check; the player
		// releases itself once playback ends.
		MediaPlayer player = MediaPlayer.create(this, R.raw.beep);
		if (player != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		}
		Intent data = new Intent();
		data.putExtra("Code", code);
		setResult(RESULT_OK, data);
		// finish runs right after start, so the beep plays while the screen closes.
		finish();
	}
}
