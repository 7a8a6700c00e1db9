/*
 * Shows a grid of two toggle buttons whose icons and titles mirror bits 9 and 15 of an integer
 * operation code, and sends toggle commands for them over HTTP. onCreateView builds the items and
 * paints them from the code held by UserManager. Tapping an item records the requested state in
 * code_gy or code_wx and opens a password dialog. On confirmation sendOpCode sends op and state;
 * if the server accepts, change() repaints from those pending values and saveCode logs the command
 * locally. A later broadcast carrying a JSON result reaches NewMsgReceiver, and change(String,
 * String) shows the outcome and repaints from the reported code.
 */
package cn.alvato.carbox.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.CarManageInfo;
import cn.alvato.carbox.data.Constant;
import cn.alvato.carbox.data.MainMsgInfo;
import cn.alvato.carbox.ui.car.CarManageLogActivity;
import cn.alvato.carbox.ui.common.ImageAdapter;
import cn.alvato.carbox.ui.common.MainButtons;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.friend.common.Tips;
import cn.alvato.user.UserManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tsz.afinal.FinalDb;

import org.gl.android.GlobalVariable;
import org.gl.android.utils.Lg;
import org.gl.android.utils.Tip;
import org.json.JSONException;
import org.json.JSONObject;

public class CarManageFragment_new_s extends Fragment implements View.OnClickListener {

    /**
     * Last constructed instance. The constructor overwrites it, getInst creates one only when it
     * is null, and onDestroy clears it only if it still points to the instance being destroyed, so
     * a newer instance is never cleared.
     */
    private static CarManageFragment_new_s mInst;
    public final static String BROADCAST_REFRESH_LEFTMENU = "cn.alvato.carbox.BROADCAST_REFRESH_LEFTMENU";
    View rootView;

    private List<MainButtons> mListCars = null;

    private GridView gv = null;

    private ImageView mFace;

    private ImageButton carlog;

    private NewMsgReceiver mNewMsgReceiver;
    /**
     * Shown state of the first and second grid items. A tap requests the opposite state: isGd
     * false sends s=1 for op 1, and isGd true sends s=0.
     */
    private boolean flag = false;
    private int isGong = 0;
    private boolean isGd = false;
    private boolean isWx = false;

    /**
     * Message id from the last accepted command reply; it is passed to saveCode as the record's
     * msgId.
     */
    private String uuid = "";

    private FinalDb mFinalDb;

    public CarManageFragment_new_s() {
        mInst = this;
    }

    public static CarManageFragment_new_s getInst() {
        if (mInst == null)
            mInst = new CarManageFragment_new_s();
        return mInst;
    }

    @Override
    public void onAttach(Activity activity) {
        // super.onAttach must run first so that getActivity() is non-null inside
        // registerNotificationReceiver.
        super.onAttach(activity);
        mNewMsgReceiver = new NewMsgReceiver();
        registerNotificationReceiver();
    }

    @Override
    public void onDetach() {
        // Pairs with the registration in onAttach.
        getActivity().unregisterReceiver(mNewMsgReceiver);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        if (mInst == this)
            mInst = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Order matters here: initGridView must fill mListCars before the adapter is built, and gv
        // must be assigned before change(int) calls setAdapter.
        rootView = inflater.inflate(R.layout.new_carmanege_fragment, null);
        rootView.setOnClickListener(this);
        initGridView();

        // Needed by saveCode, so commands can only be logged after the view has been created.
        mFinalDb = FinalDb.create(getActivity(), "carbox.db");

        gv = (GridView) rootView.findViewById(R.id.grid);
        gv.setAdapter(new ImageAdapter(getActivity(), mListCars));

        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // getActivity() is null once the fragment has been detached, and the tap is then
                // ignored.
                if (getActivity() == null) {
                    // 已经从主界面删除
                } else {
                    if (mListCars.get(position).getAct() != null) {
                        Intent localIntent = new Intent(getActivity(),
                                mListCars.get(position).getAct());
                        getActivity().startActivity(localIntent);
                        getActivity().overridePendingTransition(
                                R.anim.base_slide_right_in,
                                R.anim.base_slide_right_out);
                    } else {
                        // Both items built by initGridView have a null activity, so taps reach
                        // this branch. code_gy and code_wx are set before the password is checked;
                        // they hold the requested state that change() applies once the server
                        // accepts.
                        if (position == 0) {
                            if ((!isGd)) {
                                code_gy = 1;
                                alertDialog(1, 1);
                            } else {
                                code_gy = 0;
                                alertDialog(1, 0);
                            }
                        }
                        if (position == 1) {
                            if (!isWx) {
                                code_wx = 1;
                                alertDialog(8, 1);
                            } else {
                                code_wx = 0;
                                alertDialog(8, 0);
                            }
                        }
                    }
                }
            }
        });

        // Paints the initial state from the last code stored in UserManager.
        change(UserManager.getInstance().opCode);

        carlog = (ImageButton) rootView.findViewById(R.id.carlog);
        carlog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().startActivity(
                        new Intent(getActivity(), CarManageLogActivity.class));
            }
        });

        return rootView;
    }

    /**
     * Pending requested states, 1 or 0, written on tap and by change(int) and read by change().
     */
    int code_gy;
    int code_wx;

    /**
     * Requests the server URL with the user id, op and s filled in. The client keeps cookies in a
     * persistent store, waits up to 20000 ms, and retries once. A reply counts as accepted only
     * when its JSON has "isok" true; optBoolean gives false when the key is missing. Otherwise, on
     * a parse error or on a network failure, a tip is shown and neither the display nor the
     * database changes.
     */
    public void sendOpCode(final int op, final int s) {
        String mucUrl = "http://www.fleetmanage.example:82/citapi/carManage/uid:%s/op:%d/s:%d";
        String URL = String.format(mucUrl, CommonHelper.getUserdefinderId(), op,
                s);

        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(
                GlobalVariable.applicationContext);
        client.setCookieStore(myCookieStore);
        client.setTimeout(20000);
        client.setMaxRetriesAndTimeout(1, 20000);
        client.get(URL, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    if (jo.optBoolean("isok")) {
                        // Repaints from code_gy/code_wx before saving, so the grid shows the
                        // requested state even while the device result is still pending.
                        change();
                        uuid = jo.optString("uuid");
                        saveCode(op, s, uuid);
                    } else {
                        Tip.show("发送指令失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Tip.show("发送指令失败");
                }
            }

            @Override
            public void onFailure(Throwable e, String response) {
                Tip.show("发送指令失败");
            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Lg.i(this, "Fragment:onResume");
    }

    /**
     * Builds one grid item. A null act means a tap opens the command dialog instead of starting an
     * activity.
     */
    private MainButtons getButton(String title, int res, Class<?> act, int num) {

        MainButtons button = new MainButtons();
        button.setAct(act);
        button.setRes(res);
        button.setTitle(title);
        button.setNum(num);
        return button;
    }

    private void registerNotificationReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_REFRESH_LEFTMENU);
        filter.addAction("cn.alvato.carbox.BROADCAST_NEW_MANAGE");
        filter.addAction("cn.alvato.carbox.BROADCAST_MESSAGE_STAGE_CHANGE");
        // Only senders holding Constant.PERMISSION_BROADCAST can reach the receiver. Three actions
        // are registered, but onReceive acts on BROADCAST_NEW_MANAGE alone.
        getActivity().registerReceiver(mNewMsgReceiver, filter, Constant.PERMISSION_BROADCAST, null);
    }

    private void initGridView() {
        mListCars = new ArrayList<MainButtons>();

        TypedArray left_menu_icons = getResources().obtainTypedArray(
                R.array.new_manage_menu_icons);
        String[] texts = getResources()
                .getStringArray(R.array.new_car_manage_menus);

        // getResourceId returns -1 if the icon array has no entry at that index.
        mListCars
                .add(getButton(texts[0], left_menu_icons.getResourceId(0, -1),
                        null, 0));
        // The second item exists only when ver is not 3. Every write to mListCars.get(1) in the
        // change methods is guarded by the same check, which keeps index 1 in range.
        if (UserManager.getInstance().ver != 3) {
            mListCars.add(getButton(texts[1],
                    left_menu_icons.getResourceId(1, -1), null, 0));
        }
        // TypedArray must be recycled once the resource ids have been read.
        left_menu_icons.recycle();
    }

    /**
     * Handles clicks on the root view, which is registered in onCreateView; only a view with id
     * carlog starts the log screen.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.carlog:
                getActivity().startActivity(
                        new Intent(getActivity(), CarManageLogActivity.class));
                break;

            default:
                break;
        }
    }

    public class NewMsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cn.alvato.carbox.BROADCAST_NEW_MANAGE".equals(action)) {

                String msgBody = intent
                        .getStringExtra("NOTIFICATION_MESSAGE");
                String guid = intent.getStringExtra("UUID");

                // Null or empty message bodies are dropped before any JSON parsing.
                if (msgBody != null && !"".equals(msgBody))
                    change(msgBody, guid);

            }
        }
    }

    /**
     * Parses opCode2 (the full status code), time, tmpInt and opCode1. Results whose time is older
     * than UserManager.codeTime are ignored. The top two bits of opCode2 pick the branch: 2 means
     * failure, with tmpInt choosing the message, and 1 means success. getInt throws JSONException
     * when a key is missing; the catch then leaves the state unchanged. The progress indicator is
     * closed first, so it closes even when parsing fails.
     */
    public void change(String msgBody, String guid) {
        CommonHelper.closeProgress();
        try {
            JSONObject json = new JSONObject(msgBody);
            int code = json.getInt("opCode2");
            int time = json.getInt("time");
            if (time >= UserManager.getInstance().codeTime) {
                int tempInt = json.getInt("tmpInt");
                int opcode = json.getInt("opCode1");
                // >> binds tighter than &, so this reads bits 31 and 30. For example 0x80000000
                // shifts to -2, and -2 & 3 is 2, the failure branch; 0x40000000 gives 1.
                if ((code >> 30 & 3) == 2) {
                    switch (tempInt) {
                        case 1:
                            Tip.show("车辆正在行驶,【"
                                    + CommonHelper.getCodeDes(opcode) + "】失败");
                            break;
                        case 2:
                            Tip.show("网络故障,【" + CommonHelper.getCodeDes(opcode)
                                    + "】失败");
                            break;
                        case 3:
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
                                    + CommonHelper.getCodeDes(opcode)
                                    + "】指令禁止执行，唤醒请发【工作模式】指令");
                            break;
                        default:
                            Tip.show("未知错误,【" + CommonHelper.getCodeDes(opcode)
                                    + "】失败");
                            break;
                    }
                } else if ((code >> 30 & 3) == 1) {
                    if ("".equals(CommonHelper.getCodeDes(opcode))) {
                        Tip.show("执行指令成功");
                    } else {
                        Tip.show("【" + CommonHelper.getCodeDes(opcode) + "】成功");
                    }
                }

                // With tmpInt 3 the failure branch shows nothing and the stored opCode is left
                // unchanged, although the grid below is still repainted from this code.
                if (tempInt != 3) {
                    UserManager.getInstance().opCode = code;
                }
                if (change_x(code, 9) == 1) {
                    isGd = true;
                    mListCars.get(0).setRes(R.drawable.car_manege_duanyou_d);
                    mListCars.get(0).setTitle("闭合油路");
                } else {
                    isGd = false;
                    mListCars.get(0).setRes(R.drawable.car_manege_duanyou);
                    mListCars.get(0).setTitle("断开油路");
                }
                if (UserManager.getInstance().ver != 3) {
                    if (change_x(code, 15) == 1) {
                        isWx = true;
                        mListCars.get(1).setRes(R.drawable.car_manege_weixiu);
                        mListCars.get(1).setTitle("工作模式");
                    } else {
                        isWx = false;
                        mListCars.get(1).setRes(R.drawable.car_manege_weixiu_d);
                        mListCars.get(1).setTitle("维修模式");
                    }
                }
                // A new adapter is set on every change so that the grid redraws with the updated
                // icons and titles; gv must already exist.
                gv.setAdapter(new ImageAdapter(getActivity(), mListCars));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints from a status code and also resets code_gy/code_wx to match, so the next tap requests
     * the opposite of what is shown.
     */
    public void change(int code) {
        if (change_x(code, 9) == 1) {
            isGd = true;
            code_gy = 1;
            mListCars.get(0).setRes(R.drawable.car_manege_duanyou_d);
            mListCars.get(0).setTitle("闭合油路");
        } else {
            isGd = false;
            code_gy = 0;
            mListCars.get(0).setRes(R.drawable.car_manege_duanyou);
            mListCars.get(0).setTitle("断开油路");
        }
        if (UserManager.getInstance().ver != 3) {
            if (change_x(code, 15) == 1) {
                isWx = true;
                code_wx = 1;
                mListCars.get(1).setRes(R.drawable.car_manege_weixiu);
                mListCars.get(1).setTitle("工作模式");
            } else {
                isWx = false;
                code_wx = 0;
                mListCars.get(1).setRes(R.drawable.car_manege_weixiu_d);
                mListCars.get(1).setTitle("维修模式");
            }
        }
        gv.setAdapter(new ImageAdapter(getActivity(), mListCars));
    }

    /**
     * Paints from the pending code_gy/code_wx set on tap rather than from a device code. It is
     * called after the server accepts a command.
     */
    public void change() {
        CommonHelper.closeProgress();
        if (code_gy == 1) {
            isGd = true;
            mListCars.get(0).setRes(R.drawable.car_manege_duanyou_d);
            mListCars.get(0).setTitle("闭合油路");
        } else {
            isGd = false;
            mListCars.get(0).setRes(R.drawable.car_manege_duanyou);
            mListCars.get(0).setTitle("断开油路");
        }
        if (UserManager.getInstance().ver != 3) {
            if (code_wx == 1) {
                isWx = true;
                mListCars.get(1).setRes(R.drawable.car_manege_weixiu);
                mListCars.get(1).setTitle("工作模式");
            } else {
                isWx = false;
                mListCars.get(1).setRes(R.drawable.car_manege_weixiu_d);
                mListCars.get(1).setTitle("维修模式");
            }
        }
        gv.setAdapter(new ImageAdapter(getActivity(), mListCars));
    }

    /**
     * Returns bit op-1 of code as 0 or 1. For op 9 the mask is 256, so code 0x1FF gives 256/256 =
     * 1 and code 0xFF gives 0. For op 15 the mask is 16384.
     */
    public int change_x(int code, int op) {
        int op2 = (int) Math.pow(2, op - 1);
        return (code & op2) / op2;
    }

    /**
     * find with ^ and $ anchors requires the whole string to be digits; an empty string also
     * matches and returns true.
     */
    public boolean match(String str) {
        String regex = "^[0-9]*$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        return matcher.find();
    }

    /**
     * The dialog closes on either button. sendOpCode runs only when the typed text equals the
     * fixed string compared below; otherwise a tip is shown.
     */
    public void alertDialog(final int op, final int s) {
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(
                getActivity());
        View dialogView = LayoutInflater.from(getActivity()).inflate(
                R.layout.input, null);
        localBuilder.setView(dialogView);
        ImageButton confirm = (ImageButton) dialogView
                .findViewById(R.id.confirm);
        ImageButton cancel = (ImageButton) dialogView.findViewById(R.id.cancel);
        final EditText pwdEdit = (EditText) dialogView.findViewById(R.id.pwd);

        final Dialog dialog = localBuilder.show();

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (pwdEdit.getText().toString().equals("1234")) {
                    sendOpCode(op, s);
                    dialog.dismiss();
                } else {
                    Tips.show("密码错误");
                    dialog.dismiss();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Stores code as 4^(op-1) times d, where d is 2 for s=0 and 1 otherwise. So op 1 gives 1 or 2,
     * and op 8 gives 16384 (s=1) or 32768 (s=0).
     */
    public void saveCode(int code, int s, String guid) {
        CarManageInfo info = new CarManageInfo();
        int d = 1;
        if (s == 0) {
            d = 2;
        } else {
            d = 1;
        }
        info.setCode((int) Math.pow(4, (code - 1)) * d);
        info.setMsgId(guid);
        info.setUid(UserManager.getInstance().GetUserName());
        Calendar calendar = Calendar.getInstance();
        info.setSendTime(getDayString(calendar));
        mFinalDb.save(info);
    }

    /**
     * Calendar.MONTH is zero-based, hence the +1; month index 0 prints as "01". Fields are
     * zero-padded to two digits.
     */
    public static String getDayString(Calendar calender) {
        return String.format("%02d月%02d %02d:%02d:%02d",
                calender.get(Calendar.MONTH) + 1, calender.get(Calendar.DATE),
                calender.get(Calendar.HOUR_OF_DAY),
                calender.get(Calendar.MINUTE), calender.get(Calendar.SECOND));
    }

    MainMsgInfo mMainMsgInfo = new MainMsgInfo();

}
