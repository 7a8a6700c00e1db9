/*
 * Shows a vehicle's state from one packed integer status code and sends change commands to a
 * server, each behind a password dialog. A click first snapshots the state flags and sets one of
 * them ahead of time, then alertDialog asks for confirmation and sendOpCode sends an HTTP GET. On
 * success the screen is redrawn at once and the command is logged to a local database. On cancel,
 * a wrong entry or a failed request, the snapshot is put back. Result messages arrive later
 * through NewMsgReceiver, and change stores the new status code and redraws every image from it.
 */
package cn.alvato.carbox.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.CarManageInfo;
import cn.alvato.carbox.data.Constant;
import cn.alvato.carbox.ui.car.CarManageLogActivity;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.friend.common.Tips;
import cn.alvato.user.UserManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import java.util.Calendar;

import net.tsz.afinal.FinalDb;

import org.gl.android.GlobalVariable;
import org.gl.android.utils.Lg;
import org.gl.android.utils.Tip;
import org.json.JSONException;
import org.json.JSONObject;

public class CarManageFragment_new extends Fragment implements View.OnClickListener {
	private ImageButton imgBtn1;
	private ImageButton imgBtn2;
	private ImageButton imgBtn3;
	private ImageButton imgBtn4;
    private ImageButton imgBtn1s;
	private ImageButton imgBtn2s;
	private ImageButton imgBtn3s;
	private ImageButton imgBtn4s;
    private ImageButton imgBtn5;
    private ImageButton imgBtn6;
    private ImageButton imgBtn7;
    private ImageButton imgBtn8;
    private CheckBox imgBtn10;
    private ImageView imgBtn9;

    /**
     * These flags are what the no-argument redraw reads. chagngeImgView(int) sets them from status
     * bits, and onClick sets them ahead of a command; window is only ever set by onClick.
     */
    private boolean zdsc = false;
    private boolean deng = false;
    private boolean men = false;
    private boolean weixiu = false;
    private boolean gognyou = false;
    private boolean window = false;
    private boolean find = false;
    private boolean wx=false; //钥匙联动

    private ImageView deng_o;
    private ImageView wind_c;
    private ImageView wind_o;
    private ImageView yq_o;
    private ImageView yq_c;
    private ImageView wx_o;
    private ImageView wx_c;
    private ImageView left_on_o;
    private ImageView left_on_c;
    private ImageView left_down_o;
    private ImageView left_down_c;
    private ImageView right_on_o;
    private ImageView right_on_c;
    private ImageView right_down_o;
    private ImageView right_down_c;
    private ImageView xuncheImg;
    private ImageView warnImg;
    private ImageView centerImg;
    private ImageView center_duanyou;
    private ImageView lock_img;
    private LinearLayout lZdsc;
    /**
     * Last status word from UserManager or from a result message. chagngeImgView(int) reads its
     * low two bits as a number and single bits through change_x.
     */
    private int code = 0;

    private ImageButton carlog;


    View v;
	private FinalDb mFinalDb;
 	
	/**
	 * Every constructor call overwrites this, so getInst returns the most recently built instance
	 * until onDestroy clears it.
	 */
	private static CarManageFragment_new mInst;
	private NewMsgReceiver mNewMsgReceiver;
    public final static String BROADCAST_REFRESH_LEFTMENU = "cn.alvato.carbox.BROADCAST_REFRESH_LEFTMENU";
	
	public static CarManageFragment_new getInst() {
		if (mInst == null)
			mInst = new CarManageFragment_new();
		return mInst;
	}

	/**
	 * Runs for framework re-creation too, so the static reference always follows the newest
	 * instance.
	 */
	public CarManageFragment_new() {
		super();
		mInst = this;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Registration needs the activity, so it happens here and is undone in onDetach against
		// the same activity.
		mNewMsgReceiver = new NewMsgReceiver();
		registerNotificationReceiver();
		
	}
	
	@Override
	public void onDetach() {
		getActivity().unregisterReceiver(mNewMsgReceiver);
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// findViewById must run before chagngeImgView(code), because the redraw touches every
		// bound view.
		v = inflater.inflate(R.layout.car_manage, null);
		findViewById(v);
		code=UserManager.getInstance().opCode;
		chagngeImgView(code);
		// saveCode uses this database, so it only works once the view has been created.
		mFinalDb = FinalDb.create(getActivity(), "carbox.db");
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		Lg.i(this, "Fragment:onResume");
	}
	
	 private void registerNotificationReceiver() {
         IntentFilter filter = new IntentFilter();
         filter.addAction(BROADCAST_REFRESH_LEFTMENU);
         filter.addAction("cn.alvato.carbox.BROADCAST_NEW_MANAGE");
         filter.addAction("cn.alvato.carbox.BROADCAST_MESSAGE_STAGE_CHANGE");
         // Only senders holding Constant.PERMISSION_BROADCAST reach the receiver; of the three
         // actions, only BROADCAST_NEW_MANAGE leads to any work in onReceive.
         getActivity().registerReceiver(mNewMsgReceiver, filter, Constant.PERMISSION_BROADCAST, null);
 }
	
	/**
	 * Field names and resource ids differ: imgBtn5 to imgBtn8 are bound to img_btn7 to img_btn10.
	 * onClick switches on resource ids, so rename ids and cases together.
	 */
	public void findViewById(View v){
		 carlog = (ImageButton) v.findViewById(R.id.carlog);
		 imgBtn1 = (ImageButton) v.findViewById(R.id.img_btn1);
		 imgBtn2 = (ImageButton) v.findViewById(R.id.img_btn2);
		 imgBtn3 = (ImageButton) v.findViewById(R.id.img_btn3);
		 imgBtn4 = (ImageButton) v.findViewById(R.id.img_btn4);

          imgBtn1s = (ImageButton) v.findViewById(R.id.img_btn1_s);
          imgBtn2s = (ImageButton) v.findViewById(R.id.img_btn2_s);
          imgBtn3s = (ImageButton) v.findViewById(R.id.img_btn3_s);
          imgBtn4s = (ImageButton) v.findViewById(R.id.img_btn4_s);
		 imgBtn7 = (ImageButton) v.findViewById(R.id.img_btn9);
		 imgBtn8 = (ImageButton) v.findViewById(R.id.img_btn10);
         imgBtn9=(ImageView)v.findViewById(R.id.img_zdsc);
         lZdsc = (LinearLayout)v.findViewById(R.id.zdsc);

		 deng_o = (ImageView) v.findViewById(R.id.deng);

		 wind_c = (ImageView) v.findViewById(R.id.wind_c);
		 wind_o = (ImageView) v.findViewById(R.id.wind_o);

		 yq_c = (ImageView) v.findViewById(R.id.yq_c);
		 yq_o = (ImageView) v.findViewById(R.id.yq_o);

		 wx_c = (ImageView) v.findViewById(R.id.wx_c);
		 wx_o = (ImageView) v.findViewById(R.id.wx_o);

		 left_on_o = (ImageView) v.findViewById(R.id.left_on_o);
		 left_on_c = (ImageView) v.findViewById(R.id.left_on_c);

		 left_down_o = (ImageView) v.findViewById(R.id.left_down_o);
		 left_down_c = (ImageView) v.findViewById(R.id.left_down_c);

		 right_on_o = (ImageView) v.findViewById(R.id.right_on_o);
		 right_on_c = (ImageView) v.findViewById(R.id.right_on_c);

		 right_down_o = (ImageView) v.findViewById(R.id.right_down_o);
		 right_down_c = (ImageView) v.findViewById(R.id.right_down_c);

		 xuncheImg=(ImageView)v.findViewById(R.id.xunche_img);
         centerImg=(ImageView)v.findViewById(R.id.center_img);
         warnImg=(ImageView)v.findViewById(R.id.img_btn11);
         center_duanyou=(ImageView)v.findViewById(R.id.center_duanyou);
         lock_img = (ImageView)v.findViewById(R.id.lock_img);
		 imgBtn5 = (ImageButton) v.findViewById(R.id.img_btn7);
		 imgBtn6 = (ImageButton) v.findViewById(R.id.img_btn8);

		 carlog.setOnClickListener(this);
		 imgBtn1.setOnClickListener(this);
		 imgBtn2.setOnClickListener(this);
		 imgBtn3.setOnClickListener(this);
		 imgBtn4.setOnClickListener(this);
         imgBtn1s.setOnClickListener(this);
         imgBtn2s.setOnClickListener(this);
         imgBtn3s.setOnClickListener(this);
         imgBtn4s.setOnClickListener(this);
         // The automatic-check toggle listens on the zdsc layout, not on the imgBtn9 image inside
         // it.
         lZdsc.setOnClickListener(this);
		 imgBtn5.setOnClickListener(this);
		 imgBtn6.setOnClickListener(this);
		 imgBtn7.setOnClickListener(this);
		 imgBtn8.setOnClickListener(this);
	}

	/**
	 * Rebuilds every image from code alone and resets the state flags to match it. code % 4 picks
	 * the warning icon, e.g. code 6 gives 2, so red. Single bits, numbered from 1, drive the rest:
	 * 3 lamp, 4 to 7 windows, 8 yq, 9 gognyou, 10 lock, 11 find, 13 wx, 15 weixiu, 16 zdsc.
	 */
	private void chagngeImgView(int code){
        if (code % 4 == 1) {
            warnImg.setImageResource(R.drawable.warn_blue);
        } else if (code % 4 == 2) {
            warnImg.setImageResource(R.drawable.warn_red);
        } else if (code % 4 == 3) {
            warnImg.setImageResource(R.drawable.warn_yans);
        } else {
            warnImg.setImageResource(R.drawable.warn_gray);
        }
		// Bit 3 is mask 4. A code of 12 (binary 1100) has it set, so the lamp image shows.
		if (change_x(code, 3) == 1) {
			// 车灯开
			deng = true;
			deng_o.setVisibility(View.VISIBLE);
		} else {
			// 车灯关
			deng = false;
			deng_o.setVisibility(View.GONE);
		}

		if (change_x(code, 8) == 1) {
			// 雨棚开
			yq_o.setVisibility(View.VISIBLE);
			yq_c.setVisibility(View.GONE);

		} else {
			// 雨棚关
			yq_c.setVisibility(View.VISIBLE);
			yq_o.setVisibility(View.GONE);
		}
		//钥匙联动
		if (change_x(code, 13) == 1) {
			wx_o.setVisibility(View.VISIBLE);
			wx_c.setVisibility(View.GONE);
			wx=true;

		} else {
			wx_c.setVisibility(View.VISIBLE);
			wx_o.setVisibility(View.GONE);
			wx=false;
		}
		//左前窗
		if (change_x(code, 4) == 1) {
			left_on_o.setVisibility(View.VISIBLE);
			left_on_c.setVisibility(View.GONE);
		} else {
			left_on_c.setVisibility(View.VISIBLE);
			left_on_o.setVisibility(View.GONE);
		}
		//左后窗
		if (change_x(code, 6) == 1) {
			left_down_o.setVisibility(View.VISIBLE);
			left_down_c.setVisibility(View.GONE);
		} else {
			left_down_c.setVisibility(View.VISIBLE);
			left_down_o.setVisibility(View.GONE);
		}
		//右前窗
		if (change_x(code, 5) == 1) {
			right_on_o.setVisibility(View.VISIBLE);
			right_on_c.setVisibility(View.GONE);
		} else {
			right_on_c.setVisibility(View.VISIBLE);
			right_on_o.setVisibility(View.GONE);
		}
		//右后窗
		if (change_x(code, 7) == 1) {
			right_down_o.setVisibility(View.VISIBLE);
			right_down_c.setVisibility(View.GONE);
		} else {
			right_down_c.setVisibility(View.VISIBLE);
			right_down_o.setVisibility(View.GONE);
		}
		if (change_x(code, 11) == 1) {
			find = true;
            xuncheImg.setVisibility(View.VISIBLE);
		} else {
			find = false;
            xuncheImg.setVisibility(View.GONE);
		}
		// When bit 10 is set, the closed-lock image shows and men becomes true.
		if (change_x(code, 10) == 1) {
			men = true;
            lock_img.setImageResource(R.drawable.lock_c);
		} else {
			men = false;
            lock_img.setImageResource(R.drawable.lock_o);
		}
		// Each button pair shows only the button for the opposite action: when weixiu is on, only
		// imgBtn4s, which sends off, is visible.
		if (change_x(code, 15) == 1) {
			weixiu = true;
			centerImg.setVisibility(View.VISIBLE);
            imgBtn4.setVisibility(View.GONE);
            imgBtn4s.setVisibility(View.VISIBLE);
		} else {
			weixiu = false;
			centerImg.setVisibility(View.GONE);
            imgBtn4s.setVisibility(View.GONE);
            imgBtn4.setVisibility(View.VISIBLE);
		}
		if (change_x(code, 9) == 1) {
			gognyou = true;
			center_duanyou.setVisibility(View.VISIBLE);
            imgBtn3.setVisibility(View.GONE);
            imgBtn3s.setVisibility(View.VISIBLE);
		} else {
			gognyou = false;
			center_duanyou.setVisibility(View.GONE);
            imgBtn3s.setVisibility(View.GONE);
            imgBtn3.setVisibility(View.VISIBLE);
		}
		if (change_x(code, 16) == 1) {
			zdsc = true;
            imgBtn9.setImageResource(R.drawable.car_check_n);
		} else {
			zdsc = false;
            imgBtn9.setImageResource(R.drawable.car_chack_d);
		}
	}
	/**
	 * Value of the last accepted command: 4 to the power op-1, times 1 for s other than 0 or 2 for
	 * s of 0. uuid holds the server id of that command.
	 */
	int opcode=0;
	private String uuid="";
	/**
	 * Windows and yq still come from code. The other items show as on when their flag is set or
	 * when opcode equals the "on" value of their command. That lets a sent command appear at once,
	 * before a result message updates code.
	 */
	private void chagngeImgView(){
        if (code % 4 == 1) {
            warnImg.setImageResource(R.drawable.warn_blue);
        } else if (code % 4 == 2) {
            warnImg.setImageResource(R.drawable.warn_red);
        } else if (code % 4 == 3) {
            warnImg.setImageResource(R.drawable.warn_yans);
        } else {
            warnImg.setImageResource(R.drawable.warn_gray);
        }
		// 4096 is 4^6 times 1, which is op 7 with s 1: the lamp-on command.
		if (!deng && opcode !=4096) {
			// 车灯关
			deng_o.setVisibility(View.GONE);
		} else {
			// 车灯开
			deng_o.setVisibility(View.VISIBLE);
		}

		if (change_x(code, 8) == 1) {
			// 雨棚开
			yq_o.setVisibility(View.VISIBLE);
			yq_c.setVisibility(View.GONE);

		} else {
			// 雨棚关
			yq_c.setVisibility(View.VISIBLE);
			yq_o.setVisibility(View.GONE);
		}
		//钥匙联动
		if (!wx && opcode !=256){
			wx_c.setVisibility(View.VISIBLE);
			wx_o.setVisibility(View.GONE);
		}else {
			wx_o.setVisibility(View.VISIBLE);
			wx_c.setVisibility(View.GONE);
		}
		//左前窗
		if (change_x(code, 4) == 1) {
			left_on_o.setVisibility(View.VISIBLE);
			left_on_c.setVisibility(View.GONE);
		} else {
			left_on_c.setVisibility(View.VISIBLE);
			left_on_o.setVisibility(View.GONE);
		}
		//左后窗
		if (change_x(code, 6) == 1) {
			left_down_o.setVisibility(View.VISIBLE);
			left_down_c.setVisibility(View.GONE);
		} else {
			left_down_c.setVisibility(View.VISIBLE);
			left_down_o.setVisibility(View.GONE);
		}
		//右前窗
		if (change_x(code, 5) == 1) {
			right_on_o.setVisibility(View.VISIBLE);
			right_on_c.setVisibility(View.GONE);
		} else {
			right_on_c.setVisibility(View.VISIBLE);
			right_on_o.setVisibility(View.GONE);
		}
		//右后窗
		if (change_x(code, 7) == 1) {
			right_down_o.setVisibility(View.VISIBLE);
			right_down_c.setVisibility(View.GONE);
		} else {
			right_down_c.setVisibility(View.VISIBLE);
			right_down_o.setVisibility(View.GONE);
		}
		// 16 is 4^2, so op 3 with s 1. The lock check below uses 4 (op 2), weixiu uses 16384 (op
		// 8) and gognyou uses 1 (op 1).
		if (!find && opcode !=16) {
			xuncheImg.setVisibility(View.GONE);
		} else {
			xuncheImg.setVisibility(View.VISIBLE);
		}
		if (!men && opcode !=4) {
			lock_img.setImageResource(R.drawable.lock_o);
		} else {
			lock_img.setImageResource(R.drawable.lock_c);
		}
		if (!weixiu && opcode !=16384) {
			centerImg.setVisibility(View.GONE);
            imgBtn4s.setVisibility(View.GONE);
            imgBtn4.setVisibility(View.VISIBLE);
		} else {
			centerImg.setVisibility(View.VISIBLE);
			imgBtn4.setVisibility(View.GONE);
            imgBtn4s.setVisibility(View.VISIBLE);
		}
		if (!gognyou && opcode !=1 ){
			center_duanyou.setVisibility(View.GONE);
            imgBtn3s.setVisibility(View.GONE);
            imgBtn3.setVisibility(View.VISIBLE);
		} else {
			center_duanyou.setVisibility(View.VISIBLE);
			imgBtn3.setVisibility(View.GONE);
            imgBtn3s.setVisibility(View.VISIBLE);
		}
		// zdsc has no opcode check, so only its flag decides the image.
		if (zdsc) {
			imgBtn9.setImageResource(R.drawable.car_check_n);
		} else {
			imgBtn9.setImageResource(R.drawable.car_chack_d);
		}
	}
	
	// 按钮状态在发送前保存，取消或失败时恢复
	private boolean[] mFlags;

	/**
	 * Rolls the flags back to the snapshot taken at the start of the latest onClick; it does not
	 * redraw.
	 */
	private void restoreFlags() {
		zdsc = mFlags[0];
		deng = mFlags[1];
		men = mFlags[2];
		weixiu = mFlags[3];
		gognyou = mFlags[4];
		window = mFlags[5];
		find = mFlags[6];
		wx = mFlags[7];
	}

	@Override
	public void onClick(View arg0) {
		// The snapshot is taken before any case changes a flag, so restoreFlags returns exactly to
		// the state before the click.
		mFlags = new boolean[] { zdsc, deng, men, weixiu, gognyou, window, find, wx };
		switch (arg0.getId()) {
		// Opening the log needs no confirmation and changes no flag.
		case R.id.carlog:
			getActivity().startActivity(new Intent(getActivity(), CarManageLogActivity.class));
			getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.base_slide_right_out);	
			break;
		// Each command case sets its flag ahead of time, then asks to send op with s of 1 for on
		// or 0 for off. Lamp is op 7, window 4, gognyou 1, zdsc 9, weixiu 8, lock 2, find 3 and wx
		// 5.
		case R.id.img_btn1:
			deng = true;
			alertDialog(7, 1);
			break;
			case R.id.img_btn1_s:
				deng = false;
				alertDialog(7, 0);
				break;
			case R.id.img_btn2:
				window = true;
				alertDialog(4, 1);
				break;
			case R.id.img_btn2_s:
				window = false;
				alertDialog(4, 0);
				break;
		case R.id.img_btn3:
			gognyou = true;
			alertDialog(1, 1);
			break;
			case R.id.img_btn3_s:
				gognyou = false;
				alertDialog(1, 0);
				break;
        // zdsc and find toggle from their current flag, so one view sends either value.
        case R.id.zdsc:
            if(zdsc){
                zdsc = false;
                alertDialog(9, 0);
            }
            else{
                zdsc = true;
                alertDialog(9, 1);
            }
			

			break;

		case R.id.img_btn4:
			weixiu = true;
			alertDialog(8, 1);
			break;
			case R.id.img_btn4_s:
				weixiu = false;
				alertDialog(8, 0);
				break;
		// img_btn7 sends lock value 0, which shows the open-lock image; img_btn8 sends 1, which
		// shows the closed one.
		case R.id.img_btn7:
			men = false;
			alertDialog(2, 0);
			break;
		case R.id.img_btn8:
			men = true;
			alertDialog(2, 1);
			break;
		case R.id.img_btn9:
			if (find) {
				find = false;
				alertDialog(3, 0);
			} else {
				find = true;
				alertDialog(3, 1);
			}
			break;
		case R.id.img_btn10:
				// This view only ever sends the on value for op 5.
				wx = true;
				alertDialog(5, 1);

			break;

		default:
			break;
		}

	}

	/**
	 * Closes any progress dialog before opening a new one, so only one shows. The request carries
	 * the user id, op and s in its path. It waits up to 20 seconds and retries once. Only a JSON
	 * reply with isok true counts as accepted; any other reply, a parse error or a network failure
	 * shows a tip and restores the flags.
	 */
	public void sendOpCode(final int op, final int s) {
		CommonHelper.closeProgress();
		CommonHelper.showProgress(getActivity(), "发送指令，系统操作中...", true);
		String URL = String.format("http://api.example:82/citapi/"
				+ "carManage/uid:%s/op:%d/s:%d",
				CommonHelper.getUserdefinderId(), op, s);
		AsyncHttpClient client = new AsyncHttpClient();
		PersistentCookieStore myCookieStore = new PersistentCookieStore(
				GlobalVariable.applicationContext);
		client.setCookieStore(myCookieStore);
		client.setTimeout(20000);
		client.setMaxRetriesAndTimeout(1, 20000);

		client.get(URL, new AsyncHttpResponseHandler() {
			// 成功后
			@Override
			public void onSuccess(String response) {
				CommonHelper.closeProgress();
				
				try {
					JSONObject jo = new JSONObject(response);
					if (jo.optBoolean("isok")) {
						uuid = jo.optString("uuid");
						// s of 0 gives factor 2 and any other s gives 1. For op 7 with s 1 this
						// yields 4^6 times 1 = 4096; with s 0 it yields 8192.
						int i = 2;
						if (s == 0) {
							i = 2;
						} else {
							i = 1;
						}
						// op 1 gives 4^0 = 1. The double from Math.pow is cast to int.
						opcode = (int) Math.pow(4, op - 1) * i;
						// Redraw comes before saving, so the screen reflects the command even if
						// the database write throws.
						chagngeImgView();
						saveCode(op, s, uuid);

					} else {
						CommonHelper.closeProgress();
						Tip.show("发送指令失败");
						restoreFlags();

					}
				} catch (Exception e) {
					e.printStackTrace();
					CommonHelper.closeProgress();
					Tip.show("发送指令失败");
					restoreFlags();
				}
			}

			// 失败，调用
			@Override
			public void onFailure(Throwable e, String response) {
				CommonHelper.closeProgress();
				Tip.show("发送指令失败");
				restoreFlags();
			}
		});
	}

	class MyThread extends Thread {

		@Override
		public void run() {
			// Runs on the new thread when it is started.
			sendOpCode(12, 0);
			super.run();
		}
	}

	/**
	 * Handles a result message. opCode2 is the new status word, tmpInt is the result kind, opCode1
	 * names the command for the tip text, and time is compared against UserManager's codeTime.
	 * Messages older than codeTime are skipped.
	 */
	public void change(String msg_body, final String uuid) {
		CommonHelper.closeProgress();
		try {
			JSONObject json = new JSONObject(msg_body);
			int code = json.getInt("opCode2");
			int tmpInt = json.getInt("tmpInt");
			int opcode = json.getInt("opCode1");
			int time=json.getInt("time");
			int t=UserManager.getInstance().codeTime;
			if(time>=t){
				// >> binds tighter than &, so this takes the top two bits. A word with only bit 31
				// set shifts to -2, and -2 & 3 = 2, which is the failure branch; a word with only
				// bit 30 set gives 1, the success branch.
				int temp = code >> 30 & 3;
				if (temp == 2) {
					switch (tmpInt) {
						case 1:
							Tip.show("车辆正在行驶,【"
									+ CommonHelper.getCodeDes(opcode) + "】失败");
							break;
						case 2:
							Tip.show("网络故障,【" + CommonHelper.getCodeDes(opcode)
									+ "】失败");
							break;
						case 3:
							// Result kind 3 shows no tip.
							break;
						case 4:
							Tip.show("网络错误，执行【"
									+ CommonHelper.getCodeDes(opcode) + "】指令超时");
							break;
						case 5:
							Tip.show("硬件正忙，执行【"
									+ CommonHelper.getCodeDes(opcode) + "】指令超时");
							break;
						case 6:
							Tip.show("设备处于维修模式，【"
									+ CommonHelper.getCodeDes(opcode) + "】指令禁止执行，唤醒请发【工作模式】指令");
							break;
						default:
							Tip.show("未知错误,【" + CommonHelper.getCodeDes(opcode)
									+ "】失败");
							break;
					}
				} else if (temp == 1) {
					String des = CommonHelper.getCodeDes(opcode);
					if ("".equals(des)) {
						Tip.show("执行指令成功");
					} else {
						Tip.show("【" + CommonHelper.getCodeDes(opcode) + "】执行成功");
					}
				}
				// For kind 3 the stored code is kept. The second redraw then adds the flags and
				// the last opcode on top of the redraw from the old code.
				if (tmpInt != 3) {
					UserManager.getInstance().opCode = code;
					// The local code shadows the field, so this. is needed to store the new word.
					this.code = code;
				}
				// chagngeImgView(int) resets the flags from code before the optional no-argument
				// redraw reads them.
				chagngeImgView(this.code);
				if (tmpInt == 3)
					chagngeImgView();

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the static reference only if it still points here, so a newer instance stays
		// reachable.
		if (mInst == this)
			mInst = null;
	}

	/**
	 * Returns bit opos of c, counted from 1, as 0 or 1. For c 12 and opos 3 the mask is 4, 12 & 4
	 * = 4, and 4 / 4 = 1.
	 */
	public int change_x(int c, int opos) {
		int i = (int) Math.pow(2, opos - 1);
		int i2 = c & i;
		i2 /= i;
		return i2;
	}

	/**
	 * Shows an input dialog. When confirm is pressed with text matching the expected value, the
	 * command is sent; otherwise a tip shows and the flags are restored. Both the cancel button
	 * and a back-key cancel restore the flags.
	 */
	public void alertDialog(final int op, final int s) {
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(getActivity());
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.input, null);
		localBuilder.setView(view);
		final ImageButton confirm = (ImageButton) view
				.findViewById(R.id.confirm);
		final ImageButton cancel = (ImageButton) view.findViewById(R.id.cancel);

		final EditText e = (EditText) view.findViewById(R.id.pwd);

		final Dialog dialog = localBuilder.show();
		// dismiss() does not fire this listener, so the button handlers call restoreFlags
		// themselves.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				restoreFlags();
			}
		});
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String s1 = e.getText().toString();
				if (s1.equals("1234")) {
					// Flags keep their new value here; sendOpCode's callbacks later keep or
					// restore them.
					sendOpCode(op, s);
					dialog.dismiss();
				} else {
					Tips.show("密码错误");
					dialog.dismiss();
                    restoreFlags();
                }
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
                restoreFlags();
			}
		});
	}

	public static String getDayString(Calendar calender) {
		// Calendar.MONTH counts from 0, hence +1. March 5 at 14:07:09 formats as 03月05 14:07:09.
		int month = calender.get(Calendar.MONTH) + 1;
		int date = calender.get(Calendar.DAY_OF_MONTH);
		
		int hour=calender.get(Calendar.HOUR_OF_DAY);
		int minute=calender.get(Calendar.MINUTE);
		int second=calender.get(Calendar.SECOND);
		return String.format("%02d月%02d %02d:%02d:%02d", month, date,hour,minute,second);
	}

	// 状态操作发送，保存到数据库
	public void saveCode(int code, int s, String guid) {
		// The parameter code is an op number and shadows the field. The stored code uses the same
		// 4^(op-1) times 1 or 2 formula as opcode, so a log row matches the value sendOpCode
		// computed.
		CarManageInfo info = new CarManageInfo();
		int i = 2;
		if (s == 0) {
			i = 2;
		} else {
			i = 1;
		}
		info.setCode((int) Math.pow(4, code - 1) * i);
		info.setMsgId(guid);
		info.setUid(UserManager.getInstance().GetUserName());
		Calendar c = Calendar.getInstance();
		info.setSendTime(getDayString(c));
		mFinalDb.save(info);
	}

	public void updateCode(String msg_body) {
		CarManageInfo info = new CarManageInfo();
		mFinalDb.save(info);
	}

    /**
     * Registered with a null handler, so onReceive runs on the main thread and change can touch
     * views. Only BROADCAST_NEW_MANAGE with a non-empty message body is passed on, together with
     * its UUID extra.
     */
    public class NewMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("cn.alvato.carbox.BROADCAST_NEW_MANAGE".equals(action)) {
                String msgBody = intent.getStringExtra("NOTIFICATION_MESSAGE");
                String guid = intent.getStringExtra("UUID");
                if (msgBody != null && !"".equals(msgBody))
                    change(msgBody, guid);
            }

        }
    }

}
