/*
 * Splash screen that shows the installed version and opens the local carbox database at schema
 * version 11, with this activity as its upgrade listener. It then loads the stored user and runs
 * LoginActivity.getVersion on a worker thread, with handler as the reply target. On a reply,
 * handler either waits delaymillios and runs delaystart, or for arg1 1 shows the update dialog and
 * runs delaystart once it is dismissed. delaystart opens LoginActivity and finishes this screen
 * unless Back was pressed first.
 */
package cn.alvato.carbox.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.MainMsgInfo;
import cn.alvato.carbox.data.SubMsgInfo;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.user.UserManager;
import cn.alvato.util.VersionUtil;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.reflect.ClassUtils;

/**
 * 启动界面
 */
public class LuncheActivity extends Activity  implements FinalDb.DbUpdateListener{

	/**
	 * Pause in milliseconds on the no-update, failure and what-3 paths, e.g. 2000 keeps the splash
	 * up two seconds after the reply.
	 */
	private int 			delaymillios  = 2000;
	private ImageView 		adimg;
	private boolean        	iscancle =false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.luanche);

		TextView version = (TextView) findViewById(R.id.copyright);	
		String ver = CommonHelper.getAppVersionName(this, "");
		version.setText(String.format(this.getString(R.string.more_about_copyright), ver));

		TextView txtView = (TextView) findViewById(R.id.software_version);
		txtView.setText(String.format("V%s", ver));

		FinalDb.create(this, "carbox.db", true, 11, this);//只创建数据库数据表
		UserManager.getInstance().GetUserFromDb(this);
		
		adimg = (ImageView) findViewById(R.id.adimg);

		// The check runs off the main thread; its reply comes back through handler, which was
		// built on the main thread during construction, so the dialog and navigation happen there.
		new Thread () {
			public void run () {
				LoginActivity.getVersion(LuncheActivity.this, handler);
			}
		}.start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1001:{
				switch(msg.arg1){
				case 0:
					this.postDelayed(delaystart, delaymillios);
					break;

				case 1:{ //有新版本
					VersionUtil.checkUpdatesPrompt(LuncheActivity.this, "http://updates.example:82/app/webroot/files/carbox.apk")
							.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									handler.post(delaystart);//更新或取消后进入登录
								}
							});
				}
				break;

				case -1:{ //失败
					this.postDelayed(delaystart, delaymillios);
				}
				}

			}
			break;
			case 3:{
				this.postDelayed(delaystart, delaymillios);
			}
			break;
			}
		}
	};


	private Runnable  delaystart = new Runnable(){

		@Override
		public void run() {
			
			// Back was pressed: drop any queued delaystart so LoginActivity is not started after
			// the user has left.
			if(iscancle == true){
			 handler.removeCallbacks(delaystart);
			}else{
				Intent localIntent = new Intent(LuncheActivity.this, LoginActivity.class);//登录
				LuncheActivity.this.startActivity(localIntent);
				LuncheActivity.this.finish();
			}
		
		}

	};


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			 // This only records the cancel; the super call still handles Back as usual.
			 iscancle=true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
		
		// Discards both message tables when the upgrade listener fires; other tables are left
		// untouched.
		arg0.execSQL("DROP TABLE IF EXISTS "
				+ ClassUtils.getTableName(MainMsgInfo.class));
		arg0.execSQL("DROP TABLE IF EXISTS "
				+ ClassUtils.getTableName(SubMsgInfo.class));
		
	}

}
