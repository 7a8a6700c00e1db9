/*
 * Specializes ImageLoader for user avatars. Init creates one process-wide instance with its own
 * cache subdirectory. Its methods map a user id to a face or car image URL through NetWorkUtil
 * before queueing or looking up that image, and DelFace removes the cached JPEG for a user's face.
 */
package cn.alvato.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;

public class FaceLoader extends ImageLoader {

	private static FaceLoader   mInstanse = null;
	public  FaceLoader(Bitmap defBitmap) {
		super(defBitmap);
	}
	public  FaceLoader(Bitmap defBitmap,String dir) 
	{
		super(defBitmap);
		CACHE_DIR = dir;
	}
	
	public static void Init(Bitmap defBitmap,String dir)
	{
		// Later Init calls are ignored, so the first bitmap and directory stay in effect.
		if(mInstanse == null)
		{
			mInstanse = new FaceLoader(defBitmap,dir);
		}
	}
	
	public static FaceLoader getInstanse()
	{
		return mInstanse;
	}
	
	//异步加载图片
	public Bitmap PushImageByUid(String uId,ImageCallback callBack) 
	{
		String imgurl  = NetWorkUtil.GetFaceUrl(uId);
		Bitmap getBitmap = GetImage(imgurl);
		// A null return means the image was queued and callBack will receive it later.
		if(getBitmap == null)
		{
			 this.PushImage(imgurl, callBack);
			 return null;
		}
		return getBitmap;
	}
	
	public Bitmap PushCarImageByUid(String uId,ImageCallback callBack) 
	{
		String imgurl  = NetWorkUtil.GetCarFaceUrl(uId);
		Bitmap getBitmap = GetImage(imgurl);
		if(getBitmap == null)
		{
			 this.PushImage(imgurl, callBack);
			 return null;
		}
		return getBitmap;
	}
	//获取图片
	public Bitmap GetImageById(String uId) 
	{
		String imgurl  = NetWorkUtil.GetFaceUrl(uId);
		Bitmap getBitmap = GetImage(imgurl);
		if(getBitmap == null)
		{
			return null;
		}
		return getBitmap;
	}
	public  void DelFace(String uId)
	{
		String imgurl  = NetWorkUtil.GetFaceUrl(uId);
		// Uses the same MD5-of-URL file name that loadImageFromUrl writes.
		String match     = MD5.MD5(imgurl);
		//删除原来保存的图像
	    File sdCardDir = Environment.getExternalStorageDirectory();
	    File dirFile = new File(sdCardDir.getPath()+CACHE_DIR);
	    if( !dirFile.exists())
		{
		 	return;
		}
		File saveFile = new File(dirFile, String.format("%s.jpg", match));
		if(saveFile.exists())
		{
			saveFile.delete();
		}
	}
}
