/*
 * Shows the tab_car layout without a title bar. Its private helpers delete, update, query and
 * insert rows through the Msgs.Msg content URI using the activity's ContentResolver.
 */
package cn.alvato.carbox.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.Msgs;

public class CarActivity extends Activity implements View.OnClickListener{

	private Button m_account;
	private Button m_msg;
	private Button m_carhistory;
	private Button m_logout;
	private Button m_checkUpdates;
	private Button m_about;
	private Button m_guide;
	private Button m_exit;
	
	@Override
	protected void onCreate(Bundle paramBundle) {
		    // The no-title feature has to be requested before setContentView.
		    requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.onCreate(paramBundle);
			
	      	setContentView(R.layout.tab_car);//打开的某个模块的布局
	      	
	      }

		  //删除数据
	      private void del() {
	    	// Targets only the row with id 1, by appending that id to the content URI.
	    	Uri uri = ContentUris.withAppendedId(
	    			Msgs.Msg.CONTENT_URI, 1);
	    	getContentResolver().delete(uri, null, null);
	      }
	      
	      //更新数据
	      private void update() {
	    	// Overwrites the row with id 1 using fixed message, time and shopid values.
	    	Uri uri = ContentUris.withAppendedId(Msgs.Msg.CONTENT_URI, 1);
	    	ContentValues values = new ContentValues();
			values.put("message", "message");
			values.put("time", "2013-1-1");
			values.put("shopid", 31);
			getContentResolver().update(uri, values, null, null);
		  }
	      
	      //查询数据
	      private void query() {
			// Reads all rows sorted by msgtime. Columns 1–3 (msgid, msgtime, title) are logged,
			// while column 0 (id) is fetched but not printed.
			String[] PROJECTION = {"id",
					"msgid", 
					"msgtime",
					"title"
					};
	    	Cursor c = getContentResolver().query(
	    			Msgs.Msg.CONTENT_URI, PROJECTION, 
	    			null,
					null, "msgtime");
	    	// moveToFirst guards against an empty result. The loop then moves explicitly to each
	    	// index from 0 to count-1.
	    	if(c != null && c.moveToFirst()) {
	    		for(int i = 0; i < c.getCount(); i++) {
	    			c.moveToPosition(i);
	    			String name = c.getString(1);
	    			String gender = c.getString(2);
	    			String age = c.getString(3);
	    			Log.i("emp", name + ":" + gender + ":" + age);
	    		}
	    	}	    	
	    	// The cursor is closed whether or not it returned rows.
	    	if(c != null) {
	    		c.close();
	    	}
		  }
	      
	      //插入数据
	      private void insert() {
		    	// Inserts into the collection URI itself rather than a URI with an id appended,
		    	// using fixed field values.
		    	Uri uri = Msgs.Msg.CONTENT_URI;
		    	ContentValues values = new ContentValues();
		    	
				values.put("msgId", "10");
				values.put("title", "title");
				values.put("msgTime", "msgTime");
				values.put("msgBody","msgBody");
				getContentResolver().insert(uri, values);
		  }

		@Override
		public void onClick(View v) {
			
			
		}

}
