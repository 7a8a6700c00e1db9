/*
 * Downloads images by URL on one background thread and delivers each finished bitmap to every
 * callback registered for it, on the thread that built the loader. PushImage records callbacks per
 * URL in mRequestCache, appends new URLs to the mLoaderUrl queue and starts ImageLoaderThread when
 * none is running. The worker peeks at the head of the queue, fetches it with loadImageFromUrl,
 * removes it, and posts successes to mHandler, which passes them to the callbacks. The maps, the
 * queue and mPause are read and changed only under mImageLock. Downloads are written as JPEG files
 * under CACHE_DIR, but neither those files nor mImageCache is read back, so every request goes to
 * the network.
 */
package cn.alvato.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class ImageLoader 
{
	private final String      	        TAG = "ImageLoader";
	private Handler                      mHandler;
	public String                          CACHE_DIR;
	private ArrayList<String>      mLoaderUrl;
	/**
	 * True when no worker thread is running; getLoadString sets it back to true, under the lock,
	 * when it finds the queue empty.
	 */
	private boolean                        mPause = true;	   //线程停止标示
	/**
	 * Checked once per loop turn, so the worker finishes its current image before it exits.
	 */
	public boolean                        mStop  = false;	
	private final ReentrantLock mImageLock = new ReentrantLock();
	public Bitmap                        mDefBitmap;       //默认加载失败的图片
	/**
	 * Maps a URL to the set of callbacks waiting for it; the entry exists from the first push
	 * until delivery or failure.
	 */
	private HashMap<String, Set>        mRequestCache;  	//请求 
	private HashMap<String, SoftReference<Bitmap>> mImageCache;    //图像缓存
	
	/**
	 *  加载图片消息数据
	 * */
	public class MssageData
	{
		public Bitmap  img;
		public String   url;
		public MssageData(String URL, Bitmap pagebitmap)
		{
			img = pagebitmap;
			url = URL;
		}	
	}
	
	/**
	 * 加载图片回调函数
	 * */
	public interface ImageCallback 
	{
		public void imageLoaded(Bitmap imsImgData, String imageUrl);
	}

	public ImageLoader(Bitmap defBitmap)
	{
		// 在主线程中分发加载完成的图片给回调
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message message)
			{
				// Stores the bitmap, then takes and removes the URL's callbacks, so each callback
				// fires once per download; callbacks pushed for that URL after this point start a
				// new download.
				MssageData imgdata = (MssageData) message.obj;
				Log.d(TAG, imgdata.url);
				SetImage(imgdata.url, imgdata.img);
				Set callBacks = GetCallback(imgdata.url);
				if (callBacks != null)
				{
					Iterator iterator = callBacks.iterator();
					while (iterator.hasNext())
					{
						ImageCallback imageCallback = (ImageCallback) iterator.next();
						imageCallback.imageLoaded(imgdata.img, imgdata.url);
					}
				}
			}
		};
		mDefBitmap    = defBitmap;
		mRequestCache = new HashMap<String, Set>();
		mImageCache   = new HashMap<String, SoftReference<Bitmap>>();
		// Preloaded with the default bitmap under the key "0".
		mImageCache.put("0", new SoftReference<Bitmap>(defBitmap));
		mLoaderUrl = new ArrayList<String>();
	}

	public void Stop() 
	{
		mStop =true;
	}
	/**
	 *    判断图片是否已经下载请求
	 * */
	public boolean IsHadPush(String imgurl)
	{
		mImageLock.lock();
		
		try 
		{
			if(mRequestCache.containsKey(imgurl)) return true;
		}
		finally
		{
			mImageLock.unlock();
		}

		return false;
	}
	//异步加载图片
	public void PushImage(String imgurl, ImageCallback callBack) 
	{
		mImageLock.lock();
		try 
		{
			// A URL that is already pending only gains another callback and is not queued twice;
			// because the set is a HashSet, the same callback object registered twice is called
			// only once.
			if (mRequestCache.containsKey(imgurl)) 
			{
				Set callBacks = mRequestCache.get(imgurl);
				callBacks.add(callBack);
				return;
			}
			
			Set callBacks = new HashSet();
			callBacks.add(callBack);
			mRequestCache.put(imgurl, callBacks);
			mLoaderUrl.add(imgurl);
			// getLoadString sets mPause under this same lock when it finds the queue empty, so a
			// URL added here is either picked up by the running worker or starts a new one.
			if(mPause == true)
			{
				mPause = false;
				new Thread(new ImageLoaderThread()).start();
			}
		}
		finally
		{
			mImageLock.unlock();
		}
	}
	
	//获取请求下载图片下载请求
	private Set GetCallback(String imgurl)
	{
		mImageLock.lock();
		try 
		{
			if( !mRequestCache.containsKey(imgurl))
			{
				return null;
			}
			Set callBacks = mRequestCache.get(imgurl);
			// Removing the entry here is what lets a later PushImage for the same URL trigger a
			// fresh download.
			mRequestCache.remove(imgurl);
			return callBacks;
		}
		finally
		{
			mImageLock.unlock();
		}
	}
	
	public void SetImage(String imgurl, Bitmap imgdata)
	{
		mImageLock.lock();
		try 
		{
			mImageCache.put(imgurl, new SoftReference<Bitmap>(imgdata));
		} finally
		{
			mImageLock.unlock();
		}
	}
	
	//获取图片
	public Bitmap GetImage(String imgurl)
	{
		mImageLock.lock();
		try 
		{
			// Always returns null; an existing entry is only logged, so callers always go on to
			// queue a download.
			if (mImageCache.containsKey(imgurl)) 
			{
				Log.w(TAG, "已经禁用ImageLoader的内存缓存");
			}
		} finally {
			mImageLock.unlock();
		}

		return null;
	}
	
	private String getLoadString()
	{
		mImageLock.lock();
		try 
		{
			if(mLoaderUrl.size()  > 0)
			{
				// Peeks without removing; the head stays queued until moveDeadUrl or moveSucUrl
				// runs after the download.
				return mLoaderUrl.get(0);
			}
			mPause = true;
		} finally {
			mImageLock.unlock();
		}

		return null;
	}
	
	private void moveDeadUrl()
	{
		mImageLock.lock();
		try 
		{
			if(mLoaderUrl.size() <= 0)
			{
				return;
			}
			// A failed download drops the URL and its callbacks, so those callbacks are never
			// called.
			String str = mLoaderUrl.get(0);
			mLoaderUrl.remove(0);
			mRequestCache.remove(str);
		}
		finally
		{
			mImageLock.unlock();
		}
		return;
	}
	private void moveSucUrl()
	{
		mImageLock.lock();
		try 
		{
			if(mLoaderUrl.size() <= 0)
			{
				return;
			}
			// Callbacks stay in mRequestCache until the handler collects them, so callbacks added
			// during the download are served too.
			mLoaderUrl.remove(0);
		}
		finally
		{
			mImageLock.unlock();
		}
		return;
	}
	
	public Bitmap loadImageFromUrl(String imgurl)
	{
		Bitmap bitmap          = null;
		File saveFile            = null;
		if(FileSys.HasSdcard() )
		{
		// The cache file is the MD5 of the URL plus .jpg, under the card root and CACHE_DIR;
		// without a card saveFile stays null and nothing is written.
		String  match         = MD5.MD5(imgurl);
	    File sdCardDir = Environment.getExternalStorageDirectory();
	    File dirFile = new File(sdCardDir.getPath()+CACHE_DIR);
	    if( !dirFile.exists())
		{
		 	dirFile.mkdirs();
		}
		 saveFile = new File(dirFile, String.format("%s.jpg", match));
		if( saveFile.exists())
		{
			Log.w(TAG, "已经禁用ImageLoader的本地缓存");
		}
		}
		
		int uId = NetWorkUtil.GetUidFromFaceUrl(imgurl);
		// If NetWorkUtil maps the URL to a positive user id that has no avatar, the default bitmap
		// is returned without a network request.
		if(uId > 0  && NetWorkUtil.CheckHasAvatar(uId) == false)
		{
			return mDefBitmap;
		}
		
		bitmap = getHttpBitmap(imgurl);
		if( null == bitmap )
		{
			return null;
		}
		else
		{
			if( null != saveFile)
			{
				try 
				{
					// Overwrites the file with a quality-100 JPEG; write failures are ignored and
					// the bitmap is still returned.
					FileOutputStream out = new FileOutputStream(saveFile);
					try {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.flush();
					} finally {
						out.close();
					}
				} 
				catch (FileNotFoundException e) 
				{
					//file不存在，不需要处理
				} 
				catch (IOException e) 
				{
					//其他IO异常
				}
			}
		}	
		return bitmap;
	}
	
	
    //图片加载线程
	public class ImageLoaderThread implements Runnable 
	{
		public void run() 
		{
			String loadUrl = "";
			Bitmap data = null;
			// The loop exits when the queue is empty or Stop has been called.
			while (mStop == false)
			{
				loadUrl  = getLoadString();
				if(loadUrl == null) break;
				data = loadImageFromUrl(loadUrl);
				if ( null == data)
				{
					moveDeadUrl();
				} 
				else 
				{
					moveSucUrl();
					MssageData  msgdata = new MssageData(loadUrl,data);
					Message message = mHandler.obtainMessage(0, msgdata);
					mHandler.sendMessage(message);
				}
				try 
				{
					// Waits one second between downloads.
					Thread.sleep(1000);
				} catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	public static Bitmap getLoacalBitmap(String url) 
	{
	     try
	     {
	          FileInputStream fis = new FileInputStream(url);
	          try
	          {
	               // Returns null if the file is missing; decodeStream also yields null for data
	               // it cannot decode.
	               return BitmapFactory.decodeStream(fis);
	          }
	          finally
	          {
	               try
	               {
	                    fis.close();
	               }
	               catch (IOException e)
	               {
	                    e.printStackTrace();
	               }
	          }

	     } catch (FileNotFoundException e) 
	     {
	          e.printStackTrace();
	          return null;
	     }
	}
	
	public static Bitmap getHttpBitmap(String url) 
	{
		URL myFileURL;
		Bitmap bitmap=null;
		try
		{
		myFileURL = new URL(url);
		//获得连接
		HttpURLConnection conn=(HttpURLConnection)myFileURL.openConnection();
		//设置超时时间为6000毫秒
		conn.setConnectTimeout(6000);
		//连接设置获得数据流
		conn.setDoInput(true);
		//不使用缓存
		conn.setUseCaches(false);
		//得到数据流
		InputStream is = conn.getInputStream();
		//解析得到图片
		bitmap = BitmapFactory.decodeStream(is);
		//关闭数据流
		is.close();
		}
		catch(Exception e)
		{
		e.printStackTrace();
		}
		return bitmap;
	}
}
