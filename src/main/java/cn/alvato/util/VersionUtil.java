/*
 * Shows an update dialog. On confirm, the system DownloadManager downloads a new APK into the
 * app's external Downloads directory, and the package installer opens when the download completes.
 * Each confirmation creates a new VersionUtil, whose downLoadApk stores the context and manager
 * and registers a DownloadCompleteReceiver. That receiver calls install and then unregisters
 * itself. Without mounted external storage a toast is shown; if building or enqueuing the request
 * throws, a viewer is opened on a fixed APK URL instead.
 */
package cn.alvato.util;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.alvato.carbox.R;

import java.io.File;

public class VersionUtil {

	public static final String DOWNLOAD_DIR = "/downloads/";
	// 升级提示
	public static AlertDialog checkUpdatesPrompt(final Context cont, final String url) {
		// A null context shows nothing and returns null; otherwise the dialog is shown and
		// returned.
		if (cont != null) {
			AlertDialog.Builder localBuilder = 
					new AlertDialog.Builder(cont);
			localBuilder.setTitle(R.string.more_apk_update);
			localBuilder.setMessage(R.string.more_find_new_version);
			localBuilder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface paramDialogInterface, int paramInt) {
							VersionUtil util = new VersionUtil();
							util.downLoadApk(cont,"正在更新",url,"名网卫通正在升级...");
						}
					});
			localBuilder.setNegativeButton(R.string.cancle,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface paramDialogInterface, int paramInt) {
							paramDialogInterface.dismiss();
						}
					});
			return localBuilder.show();
		}
		return null;
	}
	
	/**
	 * True only when the external storage state is exactly MEDIA_MOUNTED, so a read-only mount
	 * counts as absent.
	 */
	public static boolean HasSdcard() {
		boolean bRet = true;
		String state = Environment.getExternalStorageState();  
		if (state.equals(Environment.MEDIA_MOUNTED)) {  
		    
		}  
		else {
			bRet = false;
		}
		
		return bRet;
	}
	
	/**
	 * Creates the /downloads/ folder under the storage root when it is missing. True reflects only
	 * the mounted state, whatever mkdirs returns.
	 */
	public static boolean CheckDownLoadDir() {
		boolean bHas = HasSdcard();
		if(!bHas)
			return false;
		
		File sdCardDir = Environment.getExternalStorageDirectory();
		
		File dirFile = new File(sdCardDir.getPath()+DOWNLOAD_DIR);
		
		if(!dirFile.exists())
			dirFile.mkdirs();
		
		return true;
	}

	public static String GetSdcardDir() {
		boolean bHas = HasSdcard();
		if(!bHas)
			return null;
		
		File sdCardDir = Environment.getExternalStorageDirectory();
			
		return sdCardDir.getPath();
	}

	/**
	 * The storage root path plus /downloads/, keeping the trailing slash, or null when storage is
	 * not mounted.
	 */
	public static String GetDownLoadDir() {
		boolean bHas = HasSdcard();
		if(!bHas)
			return null;
		
		return GetSdcardDir() + DOWNLOAD_DIR; 
	}
	private Context mContext;
	private DownloadManager manager = null;
	private DownloadCompleteReceiver receiver = null;
	
	/**
	 * Registers the completion receiver before anything is enqueued, so it is already listening
	 * when the download finishes. The manager and context stored here are later used by install.
	 */
	void downLoadApk(Context cont,String title,String url,String disp){
		
		mContext = cont;
		if(mContext!=null) {
			manager = (DownloadManager) mContext
					.getSystemService(Context.DOWNLOAD_SERVICE);
			receiver = new DownloadCompleteReceiver();
			mContext.registerReceiver(receiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
		
		// Without storage no download starts, so the receiver just registered is removed again.
		if(!CheckDownLoadDir()) {
			Toast.makeText(cont, "您没有SD卡，无法更新", Toast.LENGTH_LONG).show();
			if(mContext!=null)
				mContext.unregisterReceiver(receiver);
			return;
		}
		
		try {
			DownloadManager.Request down = new DownloadManager.Request( Uri.parse(url));
			down.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI); // 设置允许使用的网络类型，这里是移动网络和wifi都可以  
			down.setShowRunningNotification(true);
			down.setTitle(title);  
			down.setDescription(disp); 
	

			down.setVisibleInDownloadsUi(true);
			// The file is saved as carbox.apk in the app-specific external Downloads directory,
			// not in the DOWNLOAD_DIR folder checked above.
			down.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, "carbox.apk");
			
			manager.enqueue(down);
		}catch(Exception e) {
			// Any failure while building or enqueuing the request drops the receiver and hands a
			// fixed APK URL to a viewer activity instead.
			if(mContext!=null) {
				mContext.unregisterReceiver(receiver);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
						"http://www.carservice.example:82/app/webroot/files/carbox.apk"));  
				mContext.startActivity(intent); 
			}
		}
	}
	
	/**
	 * 触发广播事件的 Receiver
	 */
	class DownloadCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();  
	        if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {  
	            // The id of the finished download, or -1 when the broadcast carries no id extra.
	            long downId = intent.getLongExtra(  
	                DownloadManager.EXTRA_DOWNLOAD_ID, -1);  
	            Log.v(" download complete! id : " + downId, "");
	            install(downId);  
	            // Unregisters after the first completion broadcast, so one receiver serves one
	            // download.
	            if(mContext!=null)
	            	mContext.unregisterReceiver(receiver);
	        }  
		}
	}
	
	/**
	 * 下载完成安装 apk
	 */
	
	void install(long id){
		
		// Looks up the download by id and reads its local_uri column; an id with no row leaves
		// fileName empty, and no installer is started.
		String fileName = "";
		DownloadManager.Query query =new DownloadManager.Query();
		//在查询条件中加入下载任务的id，这样查询结果中只会包含该下载任务相关信息。
		query.setFilterById(id);
		Cursor c = manager.query(query);
		if(c.moveToFirst()){//游标移动到第一行
			//查询结果中包含多列数据，这是其中的一个列名，表示下载保存的路径。
			fileName = c.getString(c.getColumnIndex("local_uri"));
		}
		c.close();
		
		if(!TextUtils.isEmpty(fileName)){
			Intent intent = new Intent(Intent.ACTION_VIEW);  
			// Opens the saved file with the APK MIME type so the system package installer handles
			// it.
			intent.setDataAndType(Uri.parse(fileName), "application/vnd.android.package-archive");  
			mContext.startActivity(intent);
		}
		
	}
}
