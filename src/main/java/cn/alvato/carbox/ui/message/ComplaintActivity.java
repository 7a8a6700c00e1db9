/*
 * Builds and sends a complaint from the title and body fields on this screen. On send, both fields
 * must be non-empty. The text is packed into a MainMsgInfo of msgType "1", tagged with the shop id
 * and the push user name, serialized with Gson and handed to MessageSender. Only when a receipt
 * comes back is the record saved to carbox.db, a new-message broadcast sent and the screen closed;
 * a receipt timeout leaves the screen open with the text still in place. Touching outside the
 * views hides the soft keyboard.
 */
package cn.alvato.carbox.ui.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.ChatListener;
import cn.alvato.carbox.data.MainMsgInfo;
import cn.alvato.carbox.data.SharedAdapter;
import cn.alvato.carbox.ui.BaseSwipeBackActivity;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.carbox.util.TimeRender;
import cn.alvato.chat.service.MessageSender;
import cn.alvato.chat.service.OutTimerThread;
import cn.alvato.user.UserManager;

import com.google.gson.Gson;

import net.tsz.afinal.FinalDb;

import org.gl.android.utils.AndroidUtil;
import org.jivesoftware.smack.Chat;

public class ComplaintActivity extends BaseSwipeBackActivity {
	private static final String LOGTAG = "ComplaintActivity";
	private EditText msgText;
	private EditText titleText;

	private Chat mChat;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String[] obj = (String[]) msg.obj;
				break;
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the chatting id that ComplaintListActivity sets when a row is opened.
		ChatListener.SetChatting(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.complaint);
		// mFinalDb has to be open before any send, because the receipt callback saves through it.
		mFinalDb = FinalDb.create(this, "carbox.db");
		msgText = (EditText) this.findViewById(R.id.message_text);
		titleText = (EditText) this.findViewById(R.id.message_title);

		ImageButton mBtnBack = (ImageButton) findViewById(R.id.chat_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		Button btsend = (Button) this.findViewById(R.id.chat_send);
		btsend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When isYOUKE() returns true the click does nothing.
				if (AndroidUtil.isYOUKE()) {
					
				} else {
					final String msg = msgText.getText().toString();
					final String title = titleText.getText().toString();
					if (title.length() == 0 || msg.length() == 0) {
						Toast.makeText(
								ComplaintActivity.this,
								"消息和标题都不能为空",
								Toast.LENGTH_SHORT).show();
						return;
					}
					if (msg.length() > 0) {
						final MainMsgInfo mainInfo = new MainMsgInfo();
						mainInfo.setMsgBody(msg);
						mainInfo.setMsgId(CommonHelper.getUUID());
						mainInfo.setMsgType("1");
						mainInfo.setShopUid(SharedAdapter.getInstance(
								ComplaintActivity.this).getShopInfo(
								ComplaintActivity.this).getShopId());
						mainInfo.setTitle(title);
						mainInfo.setUserId(UserManager.getInstance()
								.GetUserName4Push());

						Gson gson = new Gson();
						String data = gson.toJson(mainInfo, MainMsgInfo.class);
						// The time is set after the JSON string is built, so it goes only into the
						// locally saved record and not into the sent payload.
						mainInfo.setMsgTime(TimeRender.getDate());
						MessageSender sender = new MessageSender();
						sender.SendMessage(ComplaintActivity.this, data,
								new OutTimerThread.ReceiptReceiveListener() {
									@Override
									public void onReceiptTimeOut(
											String MessageID, String type,
											String address) {}

									@Override
									public void onReceiptReceived(
											String MessageID, String type,
											String address) {
										// The saved record is what ComplaintListActivity reads
										// back; its NewMsgReceiver listens for the broadcast below
										// and reloads its list, so the new complaint shows up
										// there after this screen finishes.
										MainMsgInfo.saveInfo(mainInfo, "0",
												mFinalDb);
										Intent newMsgIntent = new Intent(
												"cn.alvato.carbox.BROADCAST_NEW_MESSAGE");
										sendBroadcast(newMsgIntent);
										finish();
									}
								});
					} else {
						Toast.makeText(
								ComplaintActivity.this,
								"发送信息不能为空",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a touch-down that reaches the activity, meaning one no view consumed, hides the
		// keyboard, and only when a focused view with a window token exists.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (this.getCurrentFocus() != null) {
				if (this.getCurrentFocus().getWindowToken() != null) {
					InputMethodManager imm = (InputMethodManager) this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(this.getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
		return super.onTouchEvent(event);
	}
}
