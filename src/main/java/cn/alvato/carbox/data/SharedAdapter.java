/*
 * Wraps SharedPreferences access for the app through a lazily created singleton. The 4S shop
 * record is cached in memory and persisted in a preferences file named after Shop4sInfo. The
 * phone, maintenance notice, pcode count and last location live in the TABLE_ALVATO_CARBOX file.
 * Maintenance notice and pcode keys get the current UserManager user name as a suffix, so each
 * user reads and writes separate values. User info is taken from UserManager, which loads from its
 * database only when nothing is held in memory.
 */
package cn.alvato.carbox.data;

import android.content.Context;
import android.content.SharedPreferences;

import cn.alvato.user.UserManager;

import com.baidu.mapapi.model.LatLng;

public class SharedAdapter {
	/**
	 * Shared instance made by getInstance; the constructor keeps nothing from its context.
	 */
	private static SharedAdapter adapter;

	/**
	 * In-memory copy of the shop record; registerShopInfo refreshes it, and getShopInfo returns it
	 * as is once its shop id is non-null.
	 */
	private Shop4sInfo mShop4sInfo;

	public  static final String TABLE_ALVATO_CARBOX = "TABLE_ALVATO_CARBOX";
	public final String COL_CARBOX_USER_NAME = "COL_CARBOX_USER_NAME";
	public final String COL_CARBOX_USER_PASS = "COL_CARBOX_USER_PASS";
	public final String COL_CARBOX_USER_UID = "COL_CARBOX_USER_UID";
	public final String COL_CARBOX_USER_FACE = "COL_CARBOX_USER_FACE";

	public final String COL_CARBOX_SHOP_XMPPID = "COL_CARBOX_SHOP_XMPPID";
	public final String COL_CARBOX_SHOP_NAME = "COL_CARBOX_SHOP_NAME";
	public final String COL_CARBOX_SHOP_ID = "COL_CARBOX_SHOP_ID";
	public final String COL_CARBOX_SHOP_FACE = "COL_CARBOX_SHOP_FACE";
	
	//一键通
	public final String COL_LOCKCAR_PHONE = "COL_LOCKCAR_PHONE";
	//保养通知
	public final String COL_MAINTAIN_NOTICE = "COL_MAINTAIN_NOTICE";
	
	public static final String COL_PCONDE_NUM = "COL_PCONDE_NUM";

	private SharedAdapter(Context context) {
	}

	/**
	 * Checks again inside the class lock so that two racing first calls build a single instance;
	 * later contexts are ignored.
	 */
	public static SharedAdapter getInstance(Context context) {
		if (adapter == null) {
			synchronized (SharedAdapter.class) {
				if (adapter == null) {
					adapter = new SharedAdapter(context);
				}
			}
		}
		return adapter;
	}

	public UserInfo getUserInfo(Context context) {
		if (UserManager.getInstance().GetUserInfo() == null){
			UserManager.getInstance().GetUserFromDb(context);
		}
		return UserManager.getInstance().GetUserInfo();
	}

	//保存4S信息
	public void registerShopInfo(Context context, Shop4sInfo shop4sInfo) {
		// Updates the cache field by field, then writes every field to preferences with commit,
		// which writes synchronously before returning.
		if (mShop4sInfo == null) {
			mShop4sInfo = new Shop4sInfo();
		}
		mShop4sInfo.setAddress(shop4sInfo.getAddress());
		mShop4sInfo.setSparkAccount(shop4sInfo.getSparkAccount());
		mShop4sInfo.setShopName(shop4sInfo.getShopName());
		mShop4sInfo.setShopId(shop4sInfo.getShopId());
		mShop4sInfo.setShopNickName(shop4sInfo.getShopNickName());
		mShop4sInfo.setFace(shop4sInfo.getFace());
		mShop4sInfo.setShopDesc(shop4sInfo.getShopDesc());
		mShop4sInfo.setShopCoordinate(shop4sInfo.getShopCoordinate());
		mShop4sInfo.setCommonTel(shop4sInfo.getCommonTel());
		SharedPreferences preferences = context.getSharedPreferences(
				Shop4sInfo.class.getName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("address", shop4sInfo.getAddress());
		editor.putString("sparkAccount", shop4sInfo.getSparkAccount());
		editor.putString("shopName", shop4sInfo.getShopName());
		editor.putString("shopId", shop4sInfo.getShopId());
		editor.putString("shopNickName", shop4sInfo.getShopNickName());
		editor.putString("face", shop4sInfo.getFace());
		editor.putString("shopDesc", shop4sInfo.getShopDesc());
		editor.putString("shopCoordinate", shop4sInfo.getShopCoordinate());
		editor.putString("commonTel", shop4sInfo.getCommonTel());
		editor.commit();
	}
	
	//获得4S信息
	public Shop4sInfo getShopInfo(Context context) {
		// Reloads every field when the cache is new or has a null shop id; missing keys become "",
		// so after one reload shopId is at least "" and later calls return the cache without
		// reading preferences.
		if (mShop4sInfo == null) {
			mShop4sInfo = new Shop4sInfo();
		}else if(mShop4sInfo.getShopId() != null){
			return mShop4sInfo;
		}
		String address = context.getSharedPreferences(Shop4sInfo.class.getName(), Context.MODE_PRIVATE).getString("address", "");
		String sparkAccount = context.getSharedPreferences(Shop4sInfo.class.getName(), Context.MODE_PRIVATE).getString("sparkAccount", "");
		String shopName = context.getSharedPreferences(Shop4sInfo.class.getName(), Context.MODE_PRIVATE).getString("shopName", "");
		String shopId = context.getSharedPreferences(Shop4sInfo.class.getName(), Context.MODE_PRIVATE).getString("shopId", "");
		String shopNickName = context.getSharedPreferences(Shop4sInfo.class.getName(), Context.MODE_PRIVATE).getString("shopNickName", "");
		String face = context.getSharedPreferences(Shop4sInfo.class.getName(), Context.MODE_PRIVATE).getString("face", "");
		String shopDesc = context.getSharedPreferences(Shop4sInfo.class.getName(), Context.MODE_PRIVATE).getString("shopDesc", "");
		String shopCoordinate = context.getSharedPreferences(Shop4sInfo.class.getName(), Context.MODE_PRIVATE).getString("shopCoordinate", "");
		String commonTel = context.getSharedPreferences(Shop4sInfo.class.getName(), Context.MODE_PRIVATE).getString("commonTel", "");
		
		mShop4sInfo.setAddress(address);
		mShop4sInfo.setSparkAccount(sparkAccount);
		mShop4sInfo.setShopName(shopName);
		mShop4sInfo.setShopId(shopId);
		mShop4sInfo.setShopNickName(shopNickName);
		mShop4sInfo.setFace(face);
		mShop4sInfo.setShopDesc(shopDesc);
		mShop4sInfo.setShopCoordinate(shopCoordinate);
		mShop4sInfo.setCommonTel(commonTel);
		return mShop4sInfo;
	}
	
	//一键通
	public String getLockCarPhone(Context context) {
		// Stored under one key for all users, unlike the maintenance notice.
		return context.getSharedPreferences(TABLE_ALVATO_CARBOX, Context.MODE_PRIVATE).getString(COL_LOCKCAR_PHONE, "");
	}
	public void registerLockCarPhone(Context context,String num) {
		SharedPreferences preferences = context.getSharedPreferences(TABLE_ALVATO_CARBOX, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(COL_LOCKCAR_PHONE, num);
		editor.commit();
	}
	
	//保养通知
	public String getMaintainNotice(Context context) {
		// For user name u1 the key is COL_MAINTAIN_NOTICE_u1; with nothing saved the result is "".
		return context.getSharedPreferences(TABLE_ALVATO_CARBOX, Context.MODE_PRIVATE).getString(COL_MAINTAIN_NOTICE + "_" + UserManager.getInstance().GetUserName(), "");
	}
	public void registerMaintainNotice(Context context,String num) {
		SharedPreferences preferences = context.getSharedPreferences(TABLE_ALVATO_CARBOX, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(COL_MAINTAIN_NOTICE + "_" + UserManager.getInstance().GetUserName(), num);
		editor.commit();
	}
	
	public static void saveLastPcodeNum(Context context,int num) {
		SharedPreferences preferences = context.getSharedPreferences(TABLE_ALVATO_CARBOX, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(COL_PCONDE_NUM + "_" + UserManager.getInstance().GetUserName(), num);
		editor.commit();
	}
	
	public static int getLastPcodeNum(Context context) {
		// Returns 0 when the current user has no saved count.
		return context.getSharedPreferences(TABLE_ALVATO_CARBOX, Context.MODE_PRIVATE).getInt(COL_PCONDE_NUM + "_" + UserManager.getInstance().GetUserName(), 0);
	}
	
	public static LatLng getNowLocal(Context context) {
		LatLng nowLatLng = null;
		if (context != null) {
			// Stored as "latitude,longitude"; with nothing saved the default "0,0" gives
			// LatLng(0,0), and a null context returns null.
			String bLatLgs = context.getSharedPreferences(TABLE_ALVATO_CARBOX, Context.MODE_PRIVATE).getString("COL_NOW_LOCAL","0,0");
			String[] lats = bLatLgs.split(",");
			// Assumes two numeric parts, the form setNowLocal writes.
			nowLatLng = new LatLng(Double.parseDouble(lats[0]),Double.parseDouble(lats[1]));
		}
		return nowLatLng;
	}

	public static void setNowLocal(Context context,LatLng pt) {
		SharedPreferences preferences = context.getSharedPreferences(TABLE_ALVATO_CARBOX, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Latitude 31.2 and longitude 121.5 are written as "31.2,121.5", the text getNowLocal
		// splits on the comma.
		editor.putString("COL_NOW_LOCAL", new StringBuilder()
				.append(pt.latitude).append(",").append(pt.longitude).toString());
		editor.commit();
		
	}

}
