/*
 * Helpers for external storage: checking that the card is mounted, building and creating the face
 * and download directories under its root, and copying one file to another with a 2 KB buffer.
 * Each directory getter returns null when no card is mounted.
 */
package cn.alvato.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileSys 
{
	public static final String FACE_DIR      = "/citface/";
	public static final String DOWNLOAD_DIR = "/downloads/";
	
    /**
     * Paths are wrapped as File objects and passed to copyfile; nothing is returned, so callers
     * can't tell whether a copy happened.
     */
    public static void copyFile(String copyFileName, String newFileName,boolean rewrite) 
    {
        File copyFile = new File(copyFileName);
        File newFile = new File(newFileName);
 
        copyfile(copyFile, newFile,rewrite);
    }
 
    /**
     * Copies only when the source is an existing, readable regular file and the target's parent
     * directory exists; otherwise it returns without doing anything. Errors during the copy are
     * logged under readfile.
     */
    private static void copyfile(File copyFile, File newFile,boolean rewrite) 
    {
        // 如果源和目的地都存在
        if (copyFile.exists() && copyFile.isFile() && copyFile.canRead()
                && newFile.getParentFile().exists()) {
            // With rewrite true, an existing target is removed before it is opened for writing.
            if (newFile.exists() && rewrite) {
                // 存在则删除，需要根据实际情况进行修改
                newFile.delete();
            }
 
            // 开始拷贝
            FileInputStream fosfrom = null;
            FileOutputStream fosto = null;
            try {
                fosfrom = new FileInputStream(copyFile);
                fosto = new FileOutputStream(newFile);
 
                // 读的缓存
                byte[] bt = new byte[2048];
                // 读出的数量
                int c;
                // read returns -1 at end of file, which ends the loop; c is the number of bytes
                // actually filled, so only that many are written.
                while ((c = fosfrom.read(bt)) > 0) {
                    fosto.write(bt, 0, c);
                }
                fosfrom.close();
                fosto.close();
            } catch (Exception e) {
                Log.e("readfile", e.getMessage());
            } finally {
                // Closes again in case an exception skipped the closes above; closing a stream
                // that is already closed does nothing.
                try {
                    if (fosfrom != null) fosfrom.close();
                } catch (Exception e) {
                }
                try {
                    if (fosto != null) fosto.close();
                } catch (Exception e) {
                }
            }
        }
    }
	
	/**
	 * 判断是否存在Sd卡
	 * @return
	 */
	public static boolean HasSdcard()
	{
		String state = Environment.getExternalStorageState();  
	    if(state.equals(Environment.MEDIA_MOUNTED))
	    {  
	        return true;  
	    }
	    else
	    {
	    	return false;
	    }
	}
	/**
	 * 获得Sd卡目录
	 * @return
	 */
	
	public static String GetSdcardDir()
	{
		if( !HasSdcard())
		{
		 	return null;
		}
	    File sdCardDir = Environment.getExternalStorageDirectory();
	    return  sdCardDir.getPath();
	}
	
	/**
	 * 获得头像路径
	 * @return
	 */
	public static String GetFaceDir()
	{
		if( !HasSdcard())
		{
		 	return null;
		}
		// For example, a card root of /mnt/sdcard yields /mnt/sdcard/citface/.
		return GetSdcardDir()+ FACE_DIR;
	}
	
	public static String GetDownLoadDir()
	{
		if( !HasSdcard())
		{
		 	return null;
		}
		return GetSdcardDir()+ DOWNLOAD_DIR;
	}
	
	
	
	public static boolean CheckDownLoadDir()
	{
		if( !HasSdcard())
		{
		 	return false;
		}
	    File sdCardDir = Environment.getExternalStorageDirectory();
	    String dir = sdCardDir.getPath()+ DOWNLOAD_DIR;
	    File dirFile = new File(dir);
	    if( !dirFile.exists())
		{
	    	dirFile.mkdirs();
		}
		// Returns true whenever the card is mounted, whether or not the directory could be made.
		return true;
	}
	
	public static void CheckFaceDir()
	{
		if( !HasSdcard())
		{
		 	return;
		}
	    File sdCardDir = Environment.getExternalStorageDirectory();
	    String dir = sdCardDir.getPath()+ FACE_DIR;
	    File dirFile = new File(dir);
	    if( !dirFile.exists())
		{
	    	dirFile.mkdirs();
		}
	}
}
