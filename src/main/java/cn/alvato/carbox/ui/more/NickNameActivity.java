/*
 * Lets the user edit their nickname. The field is filled from UserManager. Saving checks the text,
 * shows a progress indicator and starts a DoThread worker that calls NetWorkUtil.ChangeNickName
 * off the main thread. The worker posts the Boolean result to mHandler as message 1001, which is
 * its action 1 plus 1000. There the progress is closed and a toast is shown; on success the name
 * is stored in UserManager and a cn.alvato.USER_CHANGE broadcast is sent.
 */
package cn.alvato.carbox.ui.more;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.alvato.carbox.R;
import cn.alvato.carbox.ui.BaseSwipeBackActivity;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.user.UserManager;
import cn.alvato.util.NetWorkUtil;

public class NickNameActivity extends BaseSwipeBackActivity implements
		View.OnClickListener {
	private ImageButton goback;
	private Button save;
	private EditText nikename;
	private Button del;
	private static final int MSG_CHECK_NIKENAME = 10;

	/**
	 * Created on the main thread, so its messages run there and may touch the views. Every message
	 * is expected to carry a Boolean in obj.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message message) {
			Boolean b = (Boolean) message.obj;
			switch (message.what) {
			// result of DoThread action 1
			case 1001:
				CommonHelper.closeProgress();
				if (b.booleanValue()) {
					Toast.makeText(NickNameActivity.this, "昵称修改成功",
							Toast.LENGTH_LONG).show();
					UserManager.getInstance().SetNickName(nikename.getText().toString());
					Intent intent = new Intent();
					intent.setAction("cn.alvato.USER_CHANGE");
					sendBroadcast(intent);
				} else
					Toast.makeText(NickNameActivity.this, "昵称修改失败",
							Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_nikename);
		setupViews();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returns true only for non-empty text that CommonHelper.checkNickName accepts. Each way of
	 * failing shows its own short toast.
	 */
	public boolean checkNewName() {
		boolean b = false;
		String s = this.nikename.getText().toString();
		if (s.length() > 0) {
			if (CommonHelper.checkNickName(this, s)) {
				b = true;
			} else {
				Toast.makeText(NickNameActivity.this, "昵称只能为汉字，字母，数字和下划线",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(NickNameActivity.this, "请输入正确的昵称",
					Toast.LENGTH_SHORT).show();
		}
		return b;
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.more_name_back:
			finish();
			break;

		case R.id.more_name_save:
			saveNickName();
			break;
		case R.id.more_name_del:
			this.nikename.setText("");
			break;
		default:
			break;
		}
	}

	public void saveNickName() {
		if (checkNewName()) {
			CommonHelper.hideImputMethode(this);
			CommonHelper.showProgress(this, "正在修改昵称......");
			// The network call has to stay off the UI thread. The text is captured here and handed
			// to the worker as obj.
			new Thread(new DoThread(1, nikename.getText().toString())).start();
		} else
			return;

	}

	/**
	 * what picks the action and obj carries its argument. Only action 1 is handled, and it replies
	 * with message code what + 1000.
	 */
	public class DoThread implements Runnable {
		
		int what = 0;
	    Object obj = null;

	    public DoThread(int what, Object obj) {
	      this.what = what;
	      this.obj = obj;
	    }
	    private boolean ChangeNickName() {
		      return NetWorkUtil.ChangeNickName(UserManager.getInstance().GetUserName(),(String) this.obj);
		    }
		    
	    @Override
		public void run() {
	      switch (what) {
	      case 1:
	    	  boolean bret = ChangeNickName();
	          Message m = Message.obtain(mHandler, this.what + 1000,
	        		  bret);
	          mHandler.sendMessage(m);
	      }
		}
	  }

	public void setupViews() {
		goback = (ImageButton) findViewById(R.id.more_name_back);
		save = (Button) findViewById(R.id.more_name_save);
		nikename = (EditText) findViewById(R.id.more_name_input);
		del = (Button) findViewById(R.id.more_name_del);
		goback.setOnClickListener(this);
		save.setOnClickListener(this);
		del.setOnClickListener(this);
		nikename.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The clear button is visible only while the field holds text.
				if (s != null && s.length() > 0)
					del.setVisibility(View.VISIBLE);
				else
					del.setVisibility(View.INVISIBLE);
			}
		});
		// Set after the watcher is attached, so the clear button already matches the filled-in
		// name.
		nikename.setText(UserManager.getInstance().GetNickName());
	}

}
