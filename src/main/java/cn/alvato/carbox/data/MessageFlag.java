/*
 * Defines the string keys that identify alert and reminder messages, groups some of them into key
 * arrays, and maps each key to a drawable icon and a display label. getFlagIcon and
 * getFlagDescribe test a flag against the same chain of equals checks, so a new key needs a branch
 * in both to get its own icon and text. A flag with no matching branch falls back to the blank
 * drawable and to its own text as the label.
 */
package cn.alvato.carbox.data;

import android.text.TextUtils;

import cn.alvato.carbox.R;

public final class MessageFlag {
	public static final String SPLIT = "split";// 主设备拆除
	
	public static final String FINDDEVICE = "findDevice";// 子母设备断开
	public static final String OVERSPEED = "overSpeed";// 超速
	public static final String QUANTITY = "quantity";// 电池电量报警
	
	/**
	 * WEILAN holds the same string as QUANTITY, so no lookup here can tell them apart and both
	 * resolve to QUANTITY's icon and label.
	 */
	public static final String WEILAN = "quantity";

	public static final String RENEWAL = "renewal_Auto";
	public static final String EXAMINED = "examined_Auto";
	public static final String FIRST_MAINTAINED = "firstmaintained_Auto";
	public static final String GUARANTEE = "guarantee_Auto";
	public static final String MAINTAINED = "maintained_Auto";
	public static final String MAINTAINED_MILEAGE = "maintained_mileage_Auto";
	public static final String REPLACECAR = "replaceCar_Auto";
	public static final String BIRTHDAY = "birthday_Auto";
	public static final String DRIVINGLICENSE_TIME = "drivinglicense_time";
	public static final String DRIVINGLICENSE_REPLACE = "drivinglicense_replace";

	/**
	 * Keys in the 4s group; MAINTAINED_MILEAGE has an icon and a label but is not listed, so
	 * iterating this array never yields it.
	 */
	public static final String[] DescribeKey_4s = new String[] {
			FIRST_MAINTAINED,
			MAINTAINED,
			EXAMINED,
			RENEWAL,
			GUARANTEE,
			REPLACECAR,
			BIRTHDAY,
	};

	public static final String ABNORMAL = "abnormal";
	public static final String CALLNAV = "callnav";
	public static final String CARLOCK = "carlock";
	public static final String FIRE = "fire";
	public static final String HIT = "hit";
	public static final String LOWVOLTAGE = "lowvoltage";
	public static final String PULL = "pull";
	public static final String SHAKE = "shake";
	public static final String SIDETURN = "sideTurn";
	public static final String TAKEBATTERY = "takeBattery";
	public static final String TIREDDRIVE = "tiredDrive";
	public static final String MOVEWARN = "carMove";
	public static final String PCODE = "pcode";

	/**
	 * Keys in the car group: the two driving-licence keys, most of the event keys and the four
	 * keys declared at the top; CALLNAV and PCODE are not in this list.
	 */
	public static final String[] DescribeKey_car = new String[] {
			DRIVINGLICENSE_TIME,
			DRIVINGLICENSE_REPLACE,
			LOWVOLTAGE,
			ABNORMAL,
			HIT,
			SIDETURN,
			PULL,
			SHAKE,
			FIRE,
			CARLOCK,
			TAKEBATTERY,
			TIREDDRIVE,
			MOVEWARN,
			SPLIT,
			FINDDEVICE,
			OVERSPEED,
			QUANTITY
	};

	/**
	 * Empty, so iterating the friend group produces nothing.
	 */
	public static final String[] DescribeKey_friend = new String[] {};

	/**
	 * Scans the keys in order and stops at the first equal one; MAINTAINED and MAINTAINED_MILEAGE
	 * share one icon, and PCODE has no branch.
	 */
	public static int getFlagIcon(String flag) {
		// Kept for null, empty or unmatched flags, for example PCODE's value.
		int ret = R.drawable.loadblank;
		if (!TextUtils.isEmpty(flag)) {
			if (BIRTHDAY.equals(flag)) {
				ret = R.drawable.ic_warn_shenritixing;
			} else if (RENEWAL.equals(flag)) {
				ret = R.drawable.ic_warn_baoxian;
			} else if (EXAMINED.equals(flag)) {
				ret = R.drawable.ic_warn_nianjian;
			} else if (FIRST_MAINTAINED.equals(flag)) {
				ret = R.drawable.ic_warn_shoubaodaoqi;
			} else if (GUARANTEE.equals(flag)) {
				ret = R.drawable.ic_warn_zhibao;
			} else if (MAINTAINED.equals(flag)) {
				ret = R.drawable.ic_warn_baoyang;
			} else if (REPLACECAR.equals(flag)) {
				ret = R.drawable.ic_warn_zhihuanxinche;
			} else if (DRIVINGLICENSE_TIME.equals(flag)) {
				ret = R.drawable.ic_warn_jiazhaonianshen;
			} else if (DRIVINGLICENSE_REPLACE.equals(flag)) {
				ret = R.drawable.ic_warn_jiazhaojifen;
			} else if (MAINTAINED_MILEAGE.equals(flag)) {
				ret = R.drawable.ic_warn_baoyang;

			} else if (TIREDDRIVE.equals(flag)) {
				ret = R.drawable.tired_drivex;
			} else if (HIT.equals(flag)) {
				ret = R.drawable.ic_warn_zhuangche;
			} else if (SIDETURN.equals(flag)) {
				ret = R.drawable.ic_warn_cefan;
			} else if (PULL.equals(flag)) {
				ret = R.drawable.ic_warn_tuodiao;
			} else if (FIRE.equals(flag)) {
				ret = R.drawable.ic_warn_dianhuo;
			} else if (TAKEBATTERY.equals(flag)) {
				ret = R.drawable.ic_warn_badianchi;
			} else if (ABNORMAL.equals(flag)) {
				ret = R.drawable.ic_warn_obd;
			} else if (SHAKE.equals(flag)) {
				ret = R.drawable.ic_warn_zhendong;
			} else if (CARLOCK.equals(flag)) {
				ret = R.drawable.ic_warn_chulan;
			} else if (CALLNAV.equals(flag)) {
				ret = R.drawable.ic_warn_callnav;
			} else if (LOWVOLTAGE.equals(flag)) {
				ret = R.drawable.ic_warn_didianya;
			} else if (MOVEWARN.equals(flag)) {
				ret = R.drawable.move_worn;
			} else if (SPLIT.equals(flag)) {
				ret = R.drawable.ic_warn_lianjie;
			} else if (OVERSPEED.equals(flag)) {
				ret = R.drawable.over_speed;
			} else if (FINDDEVICE.equals(flag)) {
				ret = R.drawable.ic_warn_duankai;
			} else if (QUANTITY.equals(flag)) {
				//  这个是电池电量报警
				ret = R.drawable.dianliang;
			} 
		}
		return ret;
	}

	/**
	 * 警报详细描述
	 */
	public static String getFlagDescribeInfo(String flag) {
		// Ignores its argument and returns an empty string for every flag.
		return "";
	}

	/**
	 * Always returns a non-null label: null or empty gives "", a known key gives its Chinese
	 * label, and any other value, such as "pcode", comes back unchanged.
	 */
	public static String getFlagDescribe(String flag) {
		String ret = flag;
		if (TextUtils.isEmpty(flag)) {
			ret = "";
		} else if (BIRTHDAY.equals(flag)) {
			ret = "祝您生日快乐";
		} else if (RENEWAL.equals(flag)) {
			ret = "保险时间到期提醒";
		} else if (EXAMINED.equals(flag)) {
			ret = "年检时间到期提醒";
		} else if (FIRST_MAINTAINED.equals(flag)) {
			ret = "首次保养提醒";
		} else if (GUARANTEE.equals(flag)) {
			ret = "质保到期提醒";
		} else if (MAINTAINED.equals(flag)) {
			ret = "保养到期提醒";
		} else if (REPLACECAR.equals(flag)) {
			ret = "置换新车提醒";
		} else if (DRIVINGLICENSE_TIME.equals(flag)) {
			ret = "驾照年审提醒";
		} else if (DRIVINGLICENSE_REPLACE.equals(flag)) {
			ret = "驾照计分周期提醒";
		} else if (MAINTAINED_MILEAGE.equals(flag)) {
			ret = "保养里程到期提醒";
		} else if (TIREDDRIVE.equals(flag)) {
			ret = "疲劳驾驶提醒";
		} else if (HIT.equals(flag)) {
			ret = "碰撞警告";
		} else if (SIDETURN.equals(flag)) {
			ret = "侧翻警告";
		} else if (PULL.equals(flag)) {
			ret = "拖吊警告";
		} else if (FIRE.equals(flag)) {
			ret = "点火提醒";
		} else if (TAKEBATTERY.equals(flag)) {
			ret = "设备断电提醒";
		} else if (ABNORMAL.equals(flag)) {
			ret = "异常参数提醒";
		} else if (SHAKE.equals(flag)) {
			ret = "震动提醒";
		} else if (CARLOCK.equals(flag)) {
			ret = "出栏提醒";
		} else if (CALLNAV.equals(flag)) {
			ret = "一键通";
		} else if (LOWVOLTAGE.equals(flag)) {
			ret = "电瓶低电压提醒";
		} else if (CALLNAV.equals(flag)) {
			ret = "";
		} else if (MOVEWARN.equals(flag)) {
			ret = "安防提醒";
		} else if (SPLIT.equals(flag)) {
			ret = "主设备拆除";
		} else if (FINDDEVICE.equals(flag)) {
			ret = "子母设备连接";
		} else if (OVERSPEED.equals(flag)) {
			ret = "超速报警";
		} else if (QUANTITY.equals(flag)) {
			ret = "电池电量提醒";
		} 
		return ret;
	}
}
