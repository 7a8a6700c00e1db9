/*
 * Composes an order request from a title, a body, a date, a time and a radio choice that maps to
 * type code "1", "2" or "3". The date defaults to the next day and the time to 9:00; the picker
 * dialogs opened by myClickHandler report back through the two listeners. On send, the order is
 * wrapped as JSON inside a type "2" MainMsgInfo, serialized again and passed to MessageSender.
 * Only when a receipt arrives is the message saved to carbox.db, BROADCAST_NEW_MESSAGE broadcast
 * and the screen closed.
 */
package cn.alvato.carbox.ui.message;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.ChatListener;
import cn.alvato.carbox.data.MainMsgInfo;
import cn.alvato.carbox.data.OrderInfo;
import cn.alvato.carbox.data.SharedAdapter;
import cn.alvato.carbox.ui.BaseSwipeBackActivity;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.carbox.util.TimeRender;
import cn.alvato.chat.service.MessageSender;
import cn.alvato.chat.service.OutTimerThread;
import cn.alvato.user.UserManager;

import com.google.gson.Gson;

import java.util.Calendar;

import net.tsz.afinal.FinalDb;

import org.gl.android.utils.AndroidUtil;
import org.jivesoftware.smack.Chat;

public class OrderActivity extends BaseSwipeBackActivity {
	private DatePicker datePicker;
	private static final String LOGTAG = "OrderActivity";
	private RadioGroup mRadioGroup;
	private EditText msgText;
	private EditText titleText;
	private Chat mChat;
	private TextView mDate;
	private TextView mTime;
	private FinalDb mFinalDb;
	/**
	 * Checks the picked date; if it is out of range, it shows a toast and puts the next day in the
	 * field instead.
	 */
	private DatePickerDialog.OnDateSetListener mDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
        	datePicker = view;
        	// only dates from tomorrow up to about one month ahead are accepted
        	if (isDateBefore(view) || isDateAfterMax(view)) {
        		Toast.makeText(OrderActivity.this, "只能选择今天以后1个月内的时间", Toast.LENGTH_SHORT).show();
        		Calendar c = Calendar.getInstance();
        		c.add(Calendar.DAY_OF_MONTH, 1);
        		int y = c.get(Calendar.YEAR);
        		int m = c.get(Calendar.MONTH);
        		int d = c.get(Calendar.DAY_OF_MONTH);
				// Calendar.MONTH counts from 0, hence m+1; c.add has already rolled over month and
				// year ends.
				mDate.setText((new StringBuilder()).append(y).append('-')
	        			.append(m+1).append('-').append(d)
	        			.append(" "));
        	} else 
            mDate.setText(String.format("%d-%d-%d", year, (monthOfYear+1), dayOfMonth));
        }
        // A date counts as before when its end (hour 24, so midnight at the start of the next day)
        // is not after now. Example: a date today ends at tomorrow 00:00, which is after now, so
        // it is accepted; yesterday ends at today 00:00 and is rejected.
        private boolean isDateBefore(DatePicker tempView) {
			return !isDateAfter(tempView);
		}

		private boolean isDateAfter(DatePicker tempView) {
			Calendar mCalendar = Calendar.getInstance();
			Calendar tempCalendar = Calendar.getInstance();
			tempCalendar.set(tempView.getYear(), tempView.getMonth(),
					tempView.getDayOfMonth(), 24, 0, 0);

			return (tempCalendar.after(mCalendar));
		}
        
        // Moves the picked date back 32 days to midnight, relying on Calendar's lenient rollover,
        // and rejects it if that is still after now. Example: at 10:00 on 1 March, 3 April maps to
        // 2 March 00:00 and is rejected; 2 April maps to 1 March 00:00 and is accepted.
        private boolean isDateAfterMax(DatePicker tempView) {
			Calendar mCalendar = Calendar.getInstance();
			Calendar tempCalendar = Calendar.getInstance();
			tempCalendar.set(tempView.getYear(), tempView.getMonth(),
					tempView.getDayOfMonth() - 32, 0, 0, 0);

			return (tempCalendar.after(mCalendar));
		}
    };

    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // The minute is zero-padded and the hour is not, so 9 and 5 give 9:05.
                mTime.setText(String.format("%d:%02d", hourOfDay, minute));
            }
        };
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Clears the conversation marker that InvestListActivity set before opening this screen.
		ChatListener.SetChatting(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order);

		mFinalDb = FinalDb.create(this, "carbox.db");
		setupView();
		ImageButton mBtnBack = (ImageButton) this
				.findViewById(R.id.chat_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				OrderActivity.this.finish();
			}
		});
		
		Button btsend = (Button) this.findViewById(R.id.chat_send);

		btsend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When AndroidUtil.isYOUKE() is true, the send button does nothing.
				if (AndroidUtil.isYOUKE()) {
					return;
				}
				String orderType = "";
				String orderTypeName = "";
				// With no radio button checked, the type and its name stay empty strings.
				switch (mRadioGroup.getCheckedRadioButtonId()) {
				case R.id.radio0:
					orderType ="1";
					orderTypeName = "保养";
					break;
				case R.id.radio1:
					orderType ="2";
					orderTypeName = "维修";
					break;
				case R.id.radio2:
					orderType ="3";
					orderTypeName = "其他";
					break;
				}
				final String msg = msgText.getText().toString();
				final String title = titleText.getText().toString();
				String titleStr = title.trim();
				String msgStr = msg.trim();
				// Both fields are checked after trimming, so text made only of spaces counts as
				// empty.
				if (titleStr.length() == 0 || msgStr.length() == 0)
				{
					Toast.makeText(OrderActivity.this, "消息和标题都不能为空",
					Toast.LENGTH_SHORT).show();
					return;	
				}

				if (msgStr.length() > 0) {
					
					final OrderInfo orderInfo = new OrderInfo();
					orderInfo.setOrderTips(msgStr);
					orderInfo.setOrderType(orderType);
					orderInfo.setOrderTime(getOrderTime());
					orderInfo.setOrderTypeName(orderTypeName);
					

					final	MainMsgInfo mainInfo = new MainMsgInfo();
					// The order is stored as a JSON string inside msgBody, so the outer JSON
					// carries it as an escaped string.
					mainInfo.setMsgBody(new Gson().toJson(orderInfo));
					mainInfo.setMsgId(CommonHelper.getUUID());
					mainInfo.setMsgType("2");
					mainInfo.setShopUid(SharedAdapter.getInstance(OrderActivity.this)
							.getShopInfo(OrderActivity.this).getShopId());
					mainInfo.setTitle(titleStr);
					mainInfo.setUserId(UserManager.getInstance().GetUserName4Push());

					Gson gson = new Gson();
					// The message time is set after this call, so it exists only in the copy saved
					// on receipt and not in the data that is sent.
					String data = gson.toJson(mainInfo,
							MainMsgInfo.class);
					mainInfo.setMsgTime(TimeRender.getDate());
					
					// A timeout does nothing and leaves the screen open, so the user can send
					// again. Saving, broadcasting and closing happen only when a receipt arrives.
					new MessageSender().SendMessage(OrderActivity.this, data,
							new OutTimerThread.ReceiptReceiveListener() {

								@Override
								public void onReceiptTimeOut(String fromJid,
										String toJid, String receiptId) {
									
								}

								@Override
								public void onReceiptReceived(String fromJid,
										String toJid, String receiptId) {
									MainMsgInfo.saveInfo(mainInfo, "0", mFinalDb);
									Intent newMsgIntent = new Intent(
											"cn.alvato.carbox.BROADCAST_NEW_MESSAGE");
									// InvestListActivity's NewMsgReceiver reloads its list when it
									// receives this.
									sendBroadcast(newMsgIntent);
									OrderActivity.this.finish();
								}
							});


					
				} else {
					Toast.makeText(OrderActivity.this, "发送信息不能为空",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	/**
	 * Binds the views that the send handler and pickers read, sets the next day as the default
	 * date and 9:00 as the time, and finds the radio group.
	 */
	private void setupView() {
		msgText = (EditText) this.findViewById(R.id.message_text);
		titleText = (EditText) this.findViewById(R.id.message_title);
		mDate = (TextView) this.findViewById(R.id.datepick);
		mTime = (TextView) this.findViewById(R.id.timepick);
        Calendar c = Calendar.getInstance();
		int y = c.get(Calendar.YEAR);
		int m = c.get(Calendar.MONTH);
		int d = c.get(Calendar.DAY_OF_MONTH);
		// c now holds the last day of this month, so comparing d with it shows whether today is
		// the last day. Example: on the 31st of a 31-day January, the default becomes y-2-1; on 31
		// December it becomes the next year's 1-1; on the 14th of June it becomes y-6-15.
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));

		// default to the next day, rolling over at the end of a month or year
		if (d == c.getTime().getDate()) {
			if (m == Calendar.DECEMBER) {
				mDate.setText((new StringBuilder()).append(y+1).append('-')
	        			.append(1).append('-').append(1)
	        			.append(" "));	
			} else {
			mDate.setText((new StringBuilder()).append(y).append('-')
        			.append(m+1+1).append('-').append(1)
        			.append(" "));	
			}
		} else {
		mDate.setText((new StringBuilder()).append(y).append('-')
    			.append(m+1).append('-').append(d+1)
    			.append(" "));
		  
		}
		mTime.setText("9:00");
		mRadioGroup = (RadioGroup) this.findViewById(R.id.radioGroup1);
	}

	/**
	 * Joins the date and time texts with a space; the default date text ends in a space, so the
	 * result can contain two spaces, as in "y-6-15  9:00".
	 */
	private String getOrderTime() {
		return String.format("%s %s", mDate.getText(), mTime.getText());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Activity.onTouchEvent only gets touches that no view handled, so a press outside the
		// inputs hides the soft keyboard.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
								InputMethodManager imm = (InputMethodManager) getSystemService(
										INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
										InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}			
		return super.onTouchEvent(event);			
	}
	/**
	 * The date dialog starts on the current month with the day number plus one; the time dialog
	 * starts at 9:00 in 24-hour mode. Their results go to mDateListener and mTimeSetListener.
	 */
	public void myClickHandler(View v) {
        switch (v.getId()) {
        case R.id.datepick:
        	Calendar mCalendar = Calendar.getInstance();
            new DatePickerDialog(OrderActivity.this, mDateListener,
                     mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                     mCalendar.get(Calendar.DAY_OF_MONTH) +1 ).show();
            break;
        case R.id.timepick:
            new TimePickerDialog(OrderActivity.this,
                    mTimeSetListener, 9, 00, true).show();
            break;

        }
    }
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String[] obj = (String[]) msg.obj;
				break;

			default:
				break;
			}
		}
	};
}
