/*
 * Loads per-shop vehicle lookup lists (brands, the series within a brand, the models within a
 * series) from a JSON HTTP API, keeps them in static maps, and flattens them into display strings.
 * Each Get method first reads the current shop from SharedAdapter. With usecache true it only
 * reads the map; otherwise it queries the API, parses the reply with Gson and stores the result.
 * Only non-cached calls fill the cache, so a cached read must follow a successful network read for
 * the same key. Every method is static synchronized, so all of them share one class lock, and that
 * lock also covers the network calls.
 */
package cn.alvato.carbox.util;

import android.content.Context;
import android.util.Log;

import cn.alvato.carbox.data.ChekuanInfo;
import cn.alvato.carbox.data.ChexiInfo;
import cn.alvato.carbox.data.PinpaiInfo;
import cn.alvato.carbox.data.SharedAdapter;
import cn.alvato.carbox.data.Shop4sInfo;
import cn.alvato.util.NetWorkUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BrandGetter {
	
	private static List<String> mMapGettingBrand = new ArrayList<String>(); 
	/**
	 * Keyed by shop id alone; the series and model maps use composite keys that their getters
	 * build.
	 */
	private static Map<String, List<PinpaiInfo>> mMapPinpai = new HashMap<String, List<PinpaiInfo>>();
	private static Map<String, List<ChexiInfo>> mMapChexi = new HashMap<String, List<ChexiInfo>>();
	private static Map<String, List<ChekuanInfo>> mMapChekuan = new HashMap<String, List<ChekuanInfo>>();
	
	public static synchronized List<String> Pinpai2List(List<PinpaiInfo> ls){
		List<String> lsRet = new ArrayList<String>();
		for(int i=0; i<ls.size(); i++){
			lsRet.add(ls.get(i).getBrand());
		}
		return lsRet;
	}
	
	public static synchronized List<String> Chexi2List(List<ChexiInfo> ls){
		List<String> lsRet = new ArrayList<String>();
		for(int i=0; i<ls.size(); i++){
			lsRet.add(ls.get(i).getSeriesName());
		}
		return lsRet;
	}
	
	
	public static synchronized List<String> Chekuan2List(List<ChekuanInfo> ls){
		List<String> lsRet = new ArrayList<String>();
		for(int i=0; i<ls.size(); i++){
			lsRet.add(ls.get(i).getCarName());
		}
		return lsRet;
	}	
	
	/**
	 * Joins the model name and year with a hyphen, so name A and year B give A-B, which tells
	 * apart one name listed under several years.
	 */
	public static synchronized List<String> Chekuanyear2List(List<ChekuanInfo> ls){
		List<String> lsRet = new ArrayList<String>();
		for(int i=0; i<ls.size(); i++){
			lsRet.add(ls.get(i).getCarName()+"-"+ls.get(i).getSeriesYear());
		}
		return lsRet;
	}
	public static synchronized List<PinpaiInfo> GetPinpai(Context context,
			 boolean usecache){
		Shop4sInfo shopinfo = SharedAdapter.getInstance(context).getShopInfo(context);
		List<PinpaiInfo> ls = null;
		// A cache miss returns null here, whereas the series and model getters return an empty
		// list on a miss.
		if(usecache){
			if(mMapPinpai.containsKey(shopinfo.getShopId())){
				ls = mMapPinpai.get(shopinfo.getShopId());
			}
		}else{
	    	String json = NetWorkUtil.CoreGetCitapi(String.format("%scmd=%d&shopId=%s", "http://api.carbox.example:8081/api.action?", 6002, shopinfo.getShopId()), "UTF-8");
	    	if(null==json||json.length() == 0){//error
	    		return ls;
	    	}
	    	//error?
	    	try {
	    		JSONObject obj = new JSONObject(json);
	    		if(obj.has("code")){
	    			return ls;
	    		}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	if(json != null&&json.length() > 0){
	    		List<PinpaiInfo> p = new Gson().fromJson(json, new TypeToken<List<PinpaiInfo>>() {
	    		}.getType());
	    		ls = p;
	    		// Stored under the shop id, so a later cached call for the same shop returns this
	    		// same list.
	    		mMapPinpai.put(shopinfo.getShopId(), p);
	    	
	    	}
		}
		return ls;
		
	}
	
	
	public static synchronized List<ChexiInfo> GetChexi(Context context,String brand,
			 boolean usecache){
		Shop4sInfo shopinfo = SharedAdapter.getInstance(context).getShopInfo(context);
		List<ChexiInfo> ls = new ArrayList<ChexiInfo>() ;
		// Built from the raw brand before URL encoding, so shop 12 and brand A give 12_@_A. Cached
		// and network calls therefore agree on the key.
		String key = shopinfo.getShopId()+"_@_"+brand;
		if(usecache){
			if(mMapChexi.containsKey(key)){
				ls = mMapChexi.get(key);
			}
		}else{
			try {
				// If UTF-8 encoding fails, the raw brand goes into the query unchanged.
				brand = URLEncoder.encode(brand, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String strUrl = String.format("%scmd=%d&shopId=%s&brand=%s", "http://api.carbox.example:8081/api.action?", 6001, shopinfo.getShopId(),brand);
			Log.e("devuser",strUrl);
	    	String json = NetWorkUtil.CoreGetCitapi(strUrl, "UTF-8");
	    	//error?
	    	if(null==json||json.length() == 0){//error
	    		return null;
	    	}
	    	try {
	    		JSONObject obj = new JSONObject(json);
	    		if(obj.has("code")){
	    			return null;
	    		}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	// Unlike brands, this reply is an object holding totalCount and a result array. count
	    	// stays -1 when totalCount is missing or not an integer, and that case returns null.
	    	int count = -1;
	    	try {
	    		JSONObject obj = new JSONObject(json);
	    		count = obj.getInt("totalCount");	    		
	    		json = obj.getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	if(count == -1){
	    		return null;
	    	}
	    	// Zero results return the fresh empty list without caching it. A later cached call
	    	// then also gives an empty list, because the map has no entry.
	    	if(count == 0){
	    		return ls;
	    	}
   	
    		List<ChexiInfo> p = new Gson().fromJson(json, new TypeToken<List<ChexiInfo>>() {
    		}.getType());

    		ls = p;
    		mMapChexi.put(key, p);
		}
		return ls;
	}
	
	
	public static synchronized List<ChekuanInfo> GetChekuan(Context context,int categoryid,
			 boolean usecache){
		Shop4sInfo shopinfo = SharedAdapter.getInstance(context).getShopInfo(context);
		List<ChekuanInfo> ls = new ArrayList<ChekuanInfo>() ;	

		// The int id is appended as text, so shop 12 and id 305 give 12_@_305. The same id is sent
		// as the seriesId query value.
		String key = shopinfo.getShopId()+"_@_"+categoryid;
		if(usecache){
			if(mMapChekuan.containsKey(key)){
				ls = mMapChekuan.get(key);
			}
		}else{
			String json = NetWorkUtil.CoreGetCitapi(String.format("%scmd=%d&shopId=%s&seriesId=%s", "http://api.carbox.example:8081/api.action?", 6000, shopinfo.getShopId(),categoryid),"UTF-8");
	    	//error?
	    	if(null==json||json.length() == 0){//error
	    		return null;
	    	}
	    	// Error handling matches GetChexi: an empty reply, a code field or a missing
	    	// totalCount give null, while a zero count gives an empty list that is not cached.
	    	try {
	    		JSONObject obj = new JSONObject(json);
	    		if(obj.has("code")){
	    			return null;
	    		}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	int count = -1;
	    	try {
	    		JSONObject obj = new JSONObject(json);
	    		count = obj.getInt("totalCount");   		
	    		json = obj.getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	if(count == -1){
	    		return null;
	    	}
	    	if(count == 0){
	    		return ls;
	    	}
	    	
	    	List<ChekuanInfo> p = new Gson().fromJson(json, new TypeToken<List<ChekuanInfo>>() {
    		}.getType());
    		ls = p;
    		mMapChekuan.put(key, p);
			
		}
		return ls;
	}
	
	


}
