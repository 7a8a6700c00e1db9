/*
 * Both public methods record the requested URL for the view, then load on a shared pool of three
 * threads. getBitmap tries the cached file, falling back to download, which also refills the
 * cache. An optional circle crop follows, and the main-thread handler sets the bitmap only if the
 * view still wants that URL.
 */
package cn.alvato.friend.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import cn.alvato.util.FileSys;
import cn.alvato.util.MD5;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an image URL into an ImageView off the main thread. A picture is looked up first in the
 * face folder as &lt;MD5(url)&gt;.jpg (the name the upload screens copy a new face to), otherwise
 * downloaded and stored there.
 */
public class ImageLoaders {
	/**
	 * Static, so every ImageLoaders instance shares these three threads and the view map.
	 */
	private static final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
	/**
	 * The URL last asked for each view, so a slow older load does not overwrite a newer one.
	 */
	private static final Map<ImageView, String> mViewUrls = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public ImageLoaders(Context context) {
	}

	public void DisplayImage(String url, ImageView imageView) {
		load(url, imageView, false);
	}

	/**
	 * Like DisplayImage, with the picture cropped to a circle.
	 */
	public void DisplayRountImage(String url, ImageView imageView) {
		load(url, imageView, true);
	}

	private void load(final String url, final ImageView imageView, final boolean round) {
		if (url == null || imageView == null) {
			return;
		}
		mViewUrls.put(imageView, url);
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = getBitmap(url);
				if (bitmap != null && round) {
					bitmap = toRound(bitmap);
				}
				final Bitmap result = bitmap;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Example: a view asks for A, then B, and A finishes last; the map holds
						// B, so A's bitmap is dropped. A failed load leaves the view's current
						// image.
						if (result != null && url.equals(mViewUrls.get(imageView))) {
							imageView.setImageBitmap(result);
						}
					}
				});
			}
		});
	}

	/**
	 * Without a face folder nothing is cached. A cached file that fails to decode is downloaded
	 * again and overwritten. The downloaded bytes are stored unchanged, and only once they decode.
	 */
	private Bitmap getBitmap(String url) {
		String dir = FileSys.GetFaceDir();
		File file = dir == null ? null : new File(dir + MD5.MD5(url) + ".jpg");
		if (file != null && file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			if (bitmap != null) {
				return bitmap;
			}
		}
		byte[] data = download(url);
		if (data == null) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap != null && file != null) {
			FileSys.CheckFaceDir();
			try {
				FileOutputStream out = new FileOutputStream(file);
				try {
					out.write(data);
				} finally {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * Returns the whole body of a 200 response. Any other status, a connect or read taking over 10
	 * s, or any exception gives null. The connection is released in every case.
	 */
	private byte[] download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * The largest centred circle of the picture, transparent outside.
	 */
	private static Bitmap toRound(Bitmap src) {
		// The circle is drawn first, and SRC_IN then keeps the picture only where the circle is.
		// Example: 200 × 300 gives size 200 and a vertical offset of -50, so the middle 200 rows
		// are kept.
		int size = Math.min(src.getWidth(), src.getHeight());
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, (size - src.getWidth()) / 2f, (size - src.getHeight()) / 2f, paint);
		return out;
	}
}
