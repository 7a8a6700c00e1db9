/*
 * Lets the signed-in user view and edit a car profile and upload a car avatar picture. init reads
 * the user's saved CarSettingDataInfo row from the local FinalDb and turns it into two lists of
 * CarSettingInfo rows, shown by ItemAdapter and ItemAdapter2. Tapping brand, series or model fills
 * the shared infoList with choices from the server, and the shared pos field tells its click
 * handler which row to update. Every edit collects in mCarSettingInfo; submit checks it, posts it
 * on a background task and, on success, replaces the local row. The avatar flows from the choice
 * dialog through camera or gallery and crop to getImageToView, then a DoThread upload whose result
 * comes back through mHandler.
 */
package cn.alvato.carbox.ui.car;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.CarSettingDataInfo;
import cn.alvato.carbox.data.ChekuanInfo;
import cn.alvato.carbox.data.ChexiInfo;
import cn.alvato.carbox.data.PinpaiInfo;
import cn.alvato.carbox.data.SharedAdapter;
import cn.alvato.carbox.data.Shop4sInfo;
import cn.alvato.carbox.util.BrandGetter;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.friend.common.ImageLoaders;
import cn.alvato.user.UserManager;
import cn.alvato.util.FaceLoader;
import cn.alvato.util.FileSys;
import cn.alvato.util.MD5;
import cn.alvato.util.NetWorkUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.gl.android.GlobalVariable;
import org.gl.android.utils.AndroidUtil;
import org.gl.android.utils.Tip;
import org.json.JSONException;
import org.json.JSONObject;

public class CarSettingActivity_new extends Activity
{
	/**
	 * Static reference to the running activity, set in onCreate and replaced by the application
	 * context in onDestroy; the adapters read the shop info through it and SaveDataTask uses it
	 * to send the user-info broadcast.
	 */
	static private Context context;
	private ImageLoaders imgLoad;
	private int flag=0;
	private boolean mStop=false;
	private ListView mList;
	private ListView mList2;
	/**
	 * Rows for the first list, by position: 0 brand, 1 series, 2 model, 3 fuel grade, 4 tank
	 * volume, 5 displacement. ItemAdapter and CheckInputData rely on these fixed indexes.
	 */
	private List<CarSettingInfo> mCarInfo=new ArrayList<CarSettingInfo>();
	/**
	 * Rows for the second list: 0 license plate, 1 engine number, 2 frame number.
	 */
	private List<CarSettingInfo> mCarInfo2=new ArrayList<CarSettingInfo>();
	/**
	 * Cached choice lists for the pickers; a non-empty cache is shown again without a network
	 * request, and choosing a new brand or series empties the dependent caches so they are fetched
	 * again.
	 */
	private List<PinpaiInfo> pinPaiList=new ArrayList<PinpaiInfo>();
	private List<ChexiInfo>   cheXiList=new ArrayList<ChexiInfo>();
	private List<ChekuanInfo> cheKuanList=new ArrayList<ChekuanInfo>();
	private ItemAdapter mAdapter;
	private ItemAdapter2 mAdapter2;
	/**
	 * Rows read from the database for the current user; init takes only the first one.
	 */
	private List<CarSettingDataInfo> ls;
	/**
	 * Strings currently shown in infoList; a click in infoList indexes into this list, so it must
	 * match the adapter set on infoList.
	 */
	private List<String> str_list=new ArrayList<String>();
	private ListView infoList;
	/**
	 * Edited car record that is sent on submit; it starts empty and init replaces it with the
	 * stored row when one exists.
	 */
	private CarSettingDataInfo mCarSettingInfo=new CarSettingDataInfo();
	/**
	 * Which picker row infoList belongs to: 0 brand, 1 series, 2 model; -1 until a picker has been
	 * opened.
	 */
	private int pos=-1;
	private ImageView car_img;
	/**
	 * Path for the car avatar in the face directory; it is passed to cropPhoto after a camera
	 * capture.
	 */
	private String m_cache_picture_path;
	private int m_choicePic_checkItemIndex = 0;	//Pic选择对话框的默认索引值
	/**
	 * Camera output file and crop target; the crop result is decoded from this Uri in
	 * onActivityResult.
	 */
	Uri imageUri;
	private boolean m_bChanged = false;
    /**
     * Request codes that onActivityResult switches on.
     */
    private final int PIC_CAMERA = 1;
    private final int PIC_CROP = 3;
    private final int PIC_SELECT = 2;

	@Override
	protected void onDestroy()
	{
		mStop=true;
		if(context==this) context=getApplicationContext();
		super.onDestroy();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView adds content, otherwise the window
		// feature can no longer be changed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.car_setting);
		context=this;
		
		// init is posted to run after onCreate returns, so the layout set above is in place before
		// setupView looks up the lists.
		new Handler().post(new Runnable() 
		{
			@Override
			public void run()
			{
				init();
			}
		});
		car_img=(ImageView)findViewById(R.id.car_img);
		
		
		View v=findViewById(R.id.car_img_line);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				selectUpImg();
			}
		});
		
		// The default avatar bitmap and face folder are set up in FaceLoader first, then the
		// current car face is loaded from its per-user URL into car_img.
		FaceLoader.Init(BitmapFactory.decodeResource(getResources(), R.drawable.def_avatar), "/citface/");
		imgLoad=new ImageLoaders(context);
		m_cache_picture_path=FileSys.GetFaceDir()+"carface.jpg";
		imgLoad.DisplayImage(NetWorkUtil.GetCarFaceUrl(UserManager.getInstance().GetUserName()), car_img);
	}
	
	/**
	 * Runs on the main thread and gets upload results from DoThread: what 1001 (1000 plus DoThread
	 * code 1), arg1 1 for success or -1 for failure, and obj holding the local file path that was
	 * uploaded.
	 */
	private Handler mHandler = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg)
        {
    		int result = msg.arg1;
    		 switch (msg.what)
    		 {
 	            case 1001: //爱车头像图片上传
 	            	
 	            	CommonHelper.closeProgress();
 	                if (result==1)
 	                {
 	                    Toast.makeText(CarSettingActivity_new.this, "爱车头像上传成功", Toast.LENGTH_LONG).show();
 	                    
 	                    Bitmap bmpDefaultPic = null;
 	                    // On success the preview is decoded straight from the uploaded file, so
 	                    // the picture shown matches the one sent.
 	                    if(bmpDefaultPic == null) bmpDefaultPic = BitmapFactory.decodeFile((String)msg.obj, null);
 	                    car_img.setImageBitmap(bmpDefaultPic);
 	           			// Tells other components that the car face changed and passes the new
 	           			// local file path in the "path" extra.
 	           			Intent intent=new Intent();
 	                	intent.setAction("cn.alvato.USER_CAR_FACE_CHANGE");
 	                	intent.putExtra("path", (String)msg.obj);
 	                	sendBroadcast(intent);
 	                }
 	                else
 	                {
 	                	Toast.makeText(CarSettingActivity_new.this, "爱车头像上传失败", Toast.LENGTH_LONG).show();
 	                }
 	                break;

 	            default:
 	             break;
     		 }
        }
    };

	private void init()
	{
		// Clears both lists so a second call does not add the rows twice.
		mCarInfo.clear();
		mCarInfo2.clear();		
		FinalDb db = FinalDb.create(this, "carbox.db");
		// Single quotes in the user id are doubled before it goes into the SQL where clause, for
		// example a'b becomes 'a''b'.
		ls=db.findAllByWhere(CarSettingDataInfo.class, "userid="+"'"+String.valueOf(UserManager.getInstance().GetUserName4Push()).replace("'", "''")+"'");
		
		if(ls!=null&&ls.size()>0)
		{
			mCarSettingInfo=ls.get(0);
			// Rows 0 to 3 get the do_pad arrow icon because they are chosen from a picker or
			// spinner; rows with pad 0 are typed in and get no icon.
			CarSettingInfo info=new CarSettingInfo("品牌",mCarSettingInfo.getBrand(),R.drawable.do_pad);			
			mCarInfo.add(info);
			CarSettingInfo info1=new CarSettingInfo("车系",mCarSettingInfo.getCarType(),R.drawable.do_pad);
			mCarInfo.add(info1);
			CarSettingInfo info2=new CarSettingInfo("车型",mCarSettingInfo.getCarStyle(),R.drawable.do_pad);
			mCarInfo.add(info2);
			CarSettingInfo info3=new CarSettingInfo("汽油号",mCarSettingInfo.getPetrol(),R.drawable.do_pad);
			mCarInfo.add(info3);
			CarSettingInfo info4=new CarSettingInfo("油箱容积(升)",mCarSettingInfo.getFuleTank(),0);
			mCarInfo.add(info4);
			CarSettingInfo info5=new CarSettingInfo("排量(升)",mCarSettingInfo.getDisplacement(),0);
			mCarInfo.add(info5);
			
			CarSettingInfo info6=new CarSettingInfo("车牌号",mCarSettingInfo.getLicenseNo(),0);
			mCarInfo2.add(info6);
			CarSettingInfo info7=new CarSettingInfo("发动机号",mCarSettingInfo.getEngineNo(),0);
			mCarInfo2.add(info7);
			CarSettingInfo info8=new CarSettingInfo("车架号",mCarSettingInfo.getCarId(),0);
			mCarInfo2.add(info8);
		}
		else
		{
			// With no saved record every row starts with an empty value, because the two-argument
			// constructor leaves data as "".
			CarSettingInfo info=new CarSettingInfo("品牌",R.drawable.do_pad);
			mCarInfo.add(info);
			CarSettingInfo info1=new CarSettingInfo("车系",R.drawable.do_pad);
			mCarInfo.add(info1);
			CarSettingInfo info2=new CarSettingInfo("车型",R.drawable.do_pad);
			mCarInfo.add(info2);
			CarSettingInfo info3=new CarSettingInfo("汽油号",R.drawable.do_pad);
			mCarInfo.add(info3);
			CarSettingInfo info4=new CarSettingInfo("油箱容积(升)",0);
			mCarInfo.add(info4);
			CarSettingInfo info5=new CarSettingInfo("排量(升)",mCarSettingInfo.getDisplacement(),0);
			mCarInfo.add(info5);
			
			
			CarSettingInfo info6=new CarSettingInfo("车牌号",0);
			mCarInfo2.add(info6);
			CarSettingInfo info7=new CarSettingInfo("发动机号",0);
			mCarInfo2.add(info7);
			CarSettingInfo info8=new CarSettingInfo("车架号",0);
			mCarInfo2.add(info8);
		}
		
		// setupView must run before refreshList, because refreshList sets adapters on the ListView
		// fields that setupView looks up.
		setupView();
		refreshList();
	}
	
	private void refreshList()
	{
		// A new adapter is built on each call, and each list is then resized to fit all its rows.
		mAdapter = new ItemAdapter(this,R.drawable.avator, R.layout.car_sell_item, mCarInfo);		             
		mList.setAdapter(mAdapter);
		
		
		mAdapter2 = new ItemAdapter2(this,R.drawable.avator, R.layout.car_sell_item, mCarInfo2);		             
		mList2.setAdapter(mAdapter2);
		
		// Sizing each list to the full height of its rows means every row has a child view, which
		// CheckInputData needs because it reads EditTexts through getChildAt.
		setListViewHeightBasedOnChildren(mList);
		setListViewHeightBasedOnChildren(mList2);
	}
	
	
	/**
	 * Sets a ListView's height to the sum of its row heights plus dividers, so the list shows all
	 * rows with no scrolling of its own.
	 */
	public  void setListViewHeightBasedOnChildren(ListView listView) {  
	    // 获取ListView对应的Adapter   
	    ListAdapter listAdapter = listView.getAdapter();   
	    if (listAdapter == null) {   
	        return;   
	    }  

	    int totalHeight = 0;   
	    for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目   
	        // Each row is inflated and measured with unspecified constraints, measure(0, 0), just
	        // to read its natural height.
	        View listItem = listAdapter.getView(i, null, listView);   
	        listItem.measure(0, 0); // 计算子项View 的宽高   
	        totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度   
	    }   

	    ViewGroup.LayoutParams params = listView.getLayoutParams();   
	    // Example: 6 rows of 60px with a 2px divider give 360 + 2 * 5 = 370px. An empty adapter
	    // gives 0 + divider * -1, a negative height.
	    params.height = totalHeight  
	            + (listView.getDividerHeight() * (listAdapter.getCount() - 1));   
	    // listView.getDividerHeight()获取子项间分隔符占用的高度   
	    // params.height最后得到整个ListView完整显示需要的高度   
	    ((ViewGroup.MarginLayoutParams) params).setMargins(10, 10, 10, 10);
		 
	    // The cast above requires the list's parent to give it margin-type layout params; it sets
	    // a 10px margin on all four sides.
	    listView.setLayoutParams(params);
	   
	}  
	
	
	
	
	/**
	 * Hides the soft keyboard first, then handles the back button (close) and the submit button.
	 */
	public void myClickHandler(View v)
	{
		CommonHelper.hideImputMethode(this);
		switch(v.getId())
		{
			case R.id.back:
				finish();
				break;
			case R.id.submit:
			{
				// Submission happens only after validation and a network check, and it is skipped
				// quietly when AndroidUtil.isYOUKE() is true.
				if(CheckInputData())
				{
					if(!CommonHelper.checkNetwork(this))
					{
						Toast.makeText(this, "您手机网络连接未打开", Toast.LENGTH_SHORT).show();
						return;
					}
					
					if(!AndroidUtil.isYOUKE()){
						// Only fields marked with Gson's @Expose are written to the JSON sent to
						// the server.
						Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
						// The user id is set before serialising so that it is part of the JSON and
						// SaveDataTask can use it as the database key.
						mCarSettingInfo.setUserid(UserManager.getInstance().GetUserName4Push());
						String data = gson.toJson(mCarSettingInfo, CarSettingDataInfo.class);
						SendMessage(data, mCarSettingInfo.getDisplacement());
					}			
					
				}
				break;
			}
		}
	}
	
	/**
	 * Checks the required fields in order and shows a toast for the first one that is empty; it
	 * also copies tank volume and license plate from their EditTexts into mCarSettingInfo.
	 */
	private boolean CheckInputData()
	{
		
		// Brand, series, model, fuel grade and displacement were already written into
		// mCarSettingInfo by the picker, spinner and text watchers; they must not be null here or
		// length() would throw.
		if(mCarSettingInfo.getBrand().length()==0)
		{
			Toast.makeText(this, "品牌不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		else if(mCarSettingInfo.getCarType().length()==0)
			{
			Toast.makeText(this, "车型不能为空", Toast.LENGTH_SHORT).show();
			return false;
			}
		else if(mCarSettingInfo.getCarStyle().length()==0)
			{
			Toast.makeText(this, "车款不能为空", Toast.LENGTH_SHORT).show();
			return false;
			}
		else if(mCarSettingInfo.getPetrol().length()==0)
		{
		Toast.makeText(this, "汽油型号不能为空", Toast.LENGTH_SHORT).show();
		return false;
		}
		else if(mCarSettingInfo.getDisplacement().length() == 0)
		{
			Toast.makeText(this, "排量不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}		
		
		// The tank volume is read from the visible row at index 4 instead of trusting only the
		// watcher, so the value submitted always equals what is on screen.
		ListView lv = mList;
		EditText value=(EditText)lv.getChildAt(4).findViewById(R.id.value);
		mCarSettingInfo.setFuleTank(value.getText().toString());
		
		if(mCarSettingInfo.getFuleTank().length() == 0)
		{
			Toast.makeText(this, "油箱容积不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		
		// The license plate exists only as text in row 0 of the second list; nothing else writes
		// it into mCarSettingInfo before this point.
		ListView lv2 = mList2;
		EditText value2=(EditText)lv2.getChildAt(0).findViewById(R.id.value);
		mCarSettingInfo.setLicenseNo(value2.getText().toString());
		
		if(mCarSettingInfo.getLicenseNo().length() == 0)
		{
			Toast.makeText(this, "车牌号不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}else if(mCarSettingInfo.getLicenseNo().length()<7)
		{
			Toast.makeText(this, "车牌号长度不正确,最少7位", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		
		return true;
	}
	
	
	/**
	 * Blocking POST of the car JSON to the server with command 3010. It returns true only when the
	 * reply parses as a JSON object that has no "code" key. It must run off the main thread, as
	 * SaveDataTask does.
	 */
	public static boolean SetData(String json, String displacement)
	{
		
		Log.e("CarSetting", json+displacement);
		String urlRet;
		String temp = String.format("%scmd=%d", "http://www.api-server.example:8081/api.action?", 3010);
		boolean bsuc = false;
		
		HttpURLConnection url_con = null;
		InputStream in = null;
		try
		{
			StringBuffer params = new StringBuffer(); 
			// The JSON is URL-encoded as UTF-8 form data; displacement is appended without
			// encoding.
			params.append("json=");
			params.append(URLEncoder.encode(json, "UTF-8"));
			
			params.append("&displacement=" + displacement);
			
			URL url = new URL(temp);
			url_con = (HttpURLConnection)url.openConnection();
			url_con.setRequestMethod("POST");
			// Both connect and read time out after 5 seconds, which ends in the IOException branch
			// and a false result.
			url_con.setConnectTimeout(5 * 1000);
			url_con.setReadTimeout(5 * 1000);
			url_con.setDoOutput(true);
			byte[] b = params.toString().getBytes();
			// The form body is written and the stream is closed before the reply is read.
			url_con.getOutputStream().write(b, 0, b.length);
			url_con.getOutputStream().flush();
			url_con.getOutputStream().close();
			
			in = url_con.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String tempStr = "";
			StringBuffer tempLine = new StringBuffer();
			// The reply lines are joined without separators before JSON parsing.
			while ((tempStr = rd.readLine()) != null) {
				tempLine.append(tempStr);
			}
			urlRet = tempLine.toString();
			rd.close();
			in.close();
			
			// A reply that has a "code" key counts as an error and returns false; a reply that is
			// not a JSON object goes to the JSONException branch.
			JSONObject json1 = new JSONObject(urlRet);
			if (!json1.has("code"))
			{
				if (url_con != null){
					url_con.disconnect();
				}
				bsuc= true;
			}
			else
			{
		        if (url_con != null)
		            url_con.disconnect();
		        return false;				
			}
		}
		catch(JSONException e)
		{
	        // bsuc is still false here, so a reply that is not JSON counts as a failure.
	        if (url_con != null)
	            url_con.disconnect();
			
			return bsuc;
		}
        catch (IOException e) {
            // Network and I/O errors are reported as failure, after the connection is released.
            if (url_con != null)
                url_con.disconnect();

            return false;
        } catch (RuntimeException e) {
            // Runtime errors still release the connection and are then rethrown to the caller.
            if (url_con != null)
                url_con.disconnect();

            throw e;
        }
		
		return bsuc;
	}
	
	/**
	 * Shows a progress dialog that SaveDataTask.onPostExecute closes, then runs the POST in the
	 * background.
	 */
	private void SendMessage(String message, String displacement)
	{
		CommonHelper.showProgress(this, "正在保存数据");
		new SaveDataTask().execute(message,displacement);
	}	
	
	/**
	 * Runs SetData off the main thread, then updates the local database and UI on the main thread.
	 */
	private class SaveDataTask extends AsyncTask<String, Void, Boolean>
	{

		@Override
		protected Boolean doInBackground(String... params) {
			// params[0] is the JSON and params[1] the displacement, in the order SendMessage
			// passes them to execute.
			return SetData(params[0],params[1]);
		}
		
		@Override
		protected void onPostExecute(Boolean ret)
		{			
			// Always closes the progress dialog that SendMessage opened, whatever the result.
			CommonHelper.closeProgress();
			
			if(ret)
			{
				Toast.makeText(CarSettingActivity_new.this, "数据保存成功", Toast.LENGTH_SHORT).show();						
				FinalDb db = FinalDb.create(CarSettingActivity_new.this, "carbox.db");
				// Deleting the user's rows before saving keeps one row per user, which init relies
				// on when it reads ls.get(0).
				db.deleteByWhere(CarSettingDataInfo.class, "userid="+"'"+String.valueOf(mCarSettingInfo.getUserid()).replace("'", "''")+"'");
				db.save(mCarSettingInfo);
				//生成返回内容
                Intent intent=new Intent();
               // RESULT_OK with an empty intent tells the caller the profile was saved.
               setResult(RESULT_OK,intent);
                if(context!=null)
                {
                	CommonHelper.sendUserInfoChageBoradcast(context);
                }
			}
			else
			{
				Toast.makeText(CarSettingActivity_new.this, "数据保存失败", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(ret);
		}
		
	}
	
	
	/**
	 * Looks up the three lists and wires infoList, the shared picker list, whose click writes the
	 * chosen value into the row given by pos.
	 */
	private void setupView()
	{
		mList=(ListView)findViewById(R.id.list);
		// Tapping any row of the main list closes an open picker.
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int arg2,
					long arg3)
			{
				infoList.setVisibility(View.GONE);							
			}	        		 
	 	 });
		mList2=(ListView)findViewById(R.id.list2);
		infoList=(ListView)findViewById(R.id.infolist);
		infoList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View arg1,
					int position, long arg3)
			{
				// pos is set by getPinPai, getCheXi or getCheKuan just before infoList is shown,
				// so position indexes into the matching str_list.
				switch(pos)
				{
					case 0:
					{
						CarSettingInfo info=new CarSettingInfo("品牌",str_list.get(position),R.drawable.do_pad);
						// A new brand clears the series and model rows, because they depend on the
						// brand.
						mCarInfo.set(0, info);
						
						CarSettingInfo info1=new CarSettingInfo("车系",null, R.drawable.do_pad);
						mCarInfo.set(1, info1);
						CarSettingInfo info2=new CarSettingInfo("车型",null,R.drawable.do_pad);
						mCarInfo.set(2, info2);
						
						mCarSettingInfo.setBrand(str_list.get(position));
						mCarSettingInfo.setCarType("");
						mCarSettingInfo.setCarStyle("");
						// 品牌变化后需重新加载车系与车型列表
						cheXiList=new ArrayList<ChexiInfo>();
						cheKuanList=new ArrayList<ChekuanInfo>();
					}
					break;
					case 1:
					{
						CarSettingInfo info1=new CarSettingInfo("车系",str_list.get(position),R.drawable.do_pad);
						mCarInfo.set(1, info1);
						CarSettingInfo info2=new CarSettingInfo("车型",null, R.drawable.do_pad);
						mCarInfo.set(2, info2);	
						
						// A new series clears only the model row; the brand stays as it is.
						mCarSettingInfo.setCarType(str_list.get(position));
						mCarSettingInfo.setCarStyle("");
						// 车系变化后需重新加载车型列表
						cheKuanList=new ArrayList<ChekuanInfo>();
					}
					break;
					case 2:
					{
						CarSettingInfo info2=new CarSettingInfo("车型",str_list.get(position),R.drawable.do_pad);
						mCarInfo.set(2, info2);	
						
						// This case has no break and runs on into default, which only breaks, so
						// the result is the same.
						mCarSettingInfo.setCarStyle(str_list.get(position));
					}
				
					default:
						break;
					}
				
				// After any choice the picker is hidden and the main list redrawn to show the new
				// row values.
				infoList.setVisibility(View.GONE);
				mAdapter.notifyDataSetChanged();			
			}	        		 
	 	 });
		
		// The picker starts hidden until one of the first three rows is tapped.
		infoList.setVisibility(View.GONE);
	}
	
	
	//选择爱车头像路
		private void selectUpImg()
		{
	        // Opens the photo-source dialog built by onCreateDialog for id 1.
	        showDialog(1);				
		}
		
		//在对话框打开的时候记录它的索引
	    @Override
	    protected Dialog onCreateDialog(int id) {
	    	// Only id 1 has a dialog; any other id returns null.
	    	switch(id)
	    	{
	    		case 1:
	    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    			builder.setIcon(android.R.drawable.ic_dialog_alert);
	    			builder.setTitle("添加照片");
	    			// Item 0 of R.array.addpic starts the camera and item 1 starts the gallery;
	    			// the last choice becomes the default checked item.
	    			builder.setSingleChoiceItems(R.array.addpic, m_choicePic_checkItemIndex,
			    			new DialogInterface.OnClickListener() {
			
			    			@Override
			    			public void onClick(DialogInterface dialogInterface, int which) {
			    				m_bChanged = false;
			    				m_choicePic_checkItemIndex = which;
			    				if(m_choicePic_checkItemIndex == 0) {

			    					Intent cameraIntent = new Intent();
			    	                cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			    	                Bundle extras = new Bundle();
				    	            // The camera writes straight into DCIM/carface.jpg. Any older
				    	            // file is deleted and an empty one is created, and imageUri
				    	            // points to it for the later crop step.
				    	            File path = Environment.getExternalStoragePublicDirectory(
				    	                    Environment.DIRECTORY_DCIM);
				    	            //创建一个file，用来存储拍照后的照片 
				    	            File outputImage = new File(path, "carface.jpg");
				    	            // If the file cannot be created the error is only printed, and
				    	            // the camera is still started with that Uri.
				    	            try {
				    	                if (outputImage.exists()) {
				    	                    outputImage.delete();
				    	                }
				    	                outputImage.createNewFile();
				    	            } catch (IOException e) {
				    	                e.printStackTrace();
			    	                }
			    	                
				    	          //把这个file转换成uri的格式
				    	            imageUri = Uri.fromFile(outputImage);    	            
				    	          //设置系统相机拍摄照片完成后图片文件的存放地址
				    	            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				    	            
			    	                try
			    	                {
				                		startActivityForResult(cameraIntent, PIC_CAMERA);
			    	                }
			    	                catch (ActivityNotFoundException e)
			    	                {
			    	                	Log.d("friend", e.getMessage());
			    	        			Toast.makeText(CarSettingActivity_new.this, "没有找到可用的拍照程序", Toast.LENGTH_LONG).show();									    	        			
			    	                }									
			    					//相机
			    				}
			    				else if(m_choicePic_checkItemIndex == 1) {
							    	// The gallery pick asks for a cropped 300x300 result returned
							    	// as bitmap data, so onActivityResult may get a Bitmap instead
							    	// of a Uri.
							    	Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
							    	pickIntent.setType("image/*");
							    	setCropData_sel(pickIntent);          	
							    	
			    	                try
			    	                {
			    	                	startActivityForResult(pickIntent, PIC_SELECT);
			    	                }
			    	                catch (ActivityNotFoundException e)
			    	                {
			    	                	Log.d("friend", e.getMessage());
			    	        			Toast.makeText(CarSettingActivity_new.this, "有找到可用的选择图片程序", Toast.LENGTH_LONG).show();									    	        			
			    	                }									
			    					//系统
			    				}
			    				// The dialog closes after either choice, including when no app
			    				// could handle the intent.
			    				dialogInterface.dismiss();
			    			}
			    		}
	    			);
	    			builder.setPositiveButton(R.string.cancle, new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int whichButton) {
	    					dialog.dismiss();
	    				}
	    			});
	    			return builder.create();
	    	}
	    	return null;
	    }

	    //剪切图片
	    public void setCropData(Intent intent)
	    {
	        // Extras for the system crop action: a 1:1 aspect ratio scaled to 300x300. The result
	        // is written to the output Uri instead of being returned in the intent.
	        if (intent != null)
	        {
	             intent.putExtra("aspectX", 1);
	             intent.putExtra("aspectY", 1);
	             intent.putExtra("outputX",300);
	             intent.putExtra("outputY", 300);
	             intent.putExtra("scale",true);
	         }
	    }
	    //剪切图片
	    public void setCropData_sel(Intent intent)
	    {
	        if (intent != null)
	        {
	        	 // Unlike setCropData this asks the picker itself to crop, and return-data
	        	 // requests the bitmap in the result's "data" extra.
	        	 intent.putExtra("crop", "true");
	             intent.putExtra("aspectX", 1);
	             intent.putExtra("aspectY", 1);
	             intent.putExtra("outputX",300);
	             intent.putExtra("outputY", 300);
	             intent.putExtra("scale",true);
	             intent.putExtra("return-data", true);
	         }
	    }

	    //选择完毕后的回调函数
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	    {		
	    	// PIC_CAMERA, and PIC_SELECT with no data, return early and skip the super call; the
	    	// other paths end in super.onActivityResult.
	    	switch (requestCode)
	    	{
	    		case PIC_CAMERA:
	                //从拍照搞回来的
	                if (resultCode == RESULT_OK)
	                {
	                	// A cancelled capture does nothing; a successful one goes to cropping,
	                	// which uses imageUri as the file to crop.
	                	cropPhoto(m_cache_picture_path); // 裁剪图片
	                }
	                return;
	            case PIC_SELECT:
	                if (data != null)
	                {
	                    Bitmap m_bitmap = null;
	                    Uri imageFileUri = data.getData();
	                    // With no Uri, the picker must have returned a cropped bitmap in "data";
	                    // if that is missing too, the user is asked to try another gallery app.
	                    if(imageFileUri == null)
	                    {
	                        m_bitmap = (Bitmap) data.getParcelableExtra("data");
	                        if(m_bitmap == null)
	                        {
	                            Toast.makeText(this, "无法获取到图片数据,请尝试使用其他图片浏览器。", Toast.LENGTH_LONG).show();
	                            return;
	                        }
	                        //取到bitmap进行后续处理
	                        getImageToView(m_bitmap);
	                    }
	                    else
	                    {
	        				// When the picker returned a Uri, cropPhotoUri crops that picture and
	        				// writes the result to DCIM/carface.jpg, which imageUri then points to.
	        				imageUri = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "carface.jpg"));
	        				cropPhotoUri(imageFileUri); // 裁剪图片
	                    }
	                    break;
	                }
	                return;
	            // The crop output is read from imageUri, where cropPhoto asked for it to be
	            // written, not from the result intent; the intent only has to be non-null.
	            case PIC_CROP:
	                if (data != null)
	                {
	                    try
	                    {
	                        Bitmap m_bitmap = null;
	                        Uri imageFileUri = imageUri;
	                        InputStream imageStream = getContentResolver().openInputStream(imageFileUri);
	                        try
	                        {
	                            m_bitmap = BitmapFactory.decodeStream(imageStream);
	                        }
	                        finally
	                        {
	                            if (imageStream != null)
	                            {
	                                try { imageStream.close(); } catch (IOException e) { e.printStackTrace(); }
	                            }
	                        }
	                        if(m_bitmap == null)
	                        {
	                            Toast.makeText(this, "无法获取到图片数据,请尝试使用其他图片浏览器。", Toast.LENGTH_LONG).show();
	                            return;
	                        }
	                        //取到bitmap进行后续处理
	                        getImageToView(m_bitmap);
		
	                    } catch (FileNotFoundException e) {
	                            e.printStackTrace();
	                    }
	                }
	            	break;
	            default:
	    			break;
	    	}
	    	super.onActivityResult(requestCode, resultCode, data);
	    }
	  
	    
	    /**
	     * Updates the in-memory face cache, writes the bitmap to temp.jpg, copies it to the cache
	     * file name for the face URL, then starts the background upload. On any file error it
	     * returns before uploading.
	     */
	    private void getImageToView(Bitmap photo)
	    {
	    	// Putting the bitmap under the car face URL lets other screens that load this URL show
	    	// the new picture.
	    	FaceLoader.getInstanse().SetImage(NetWorkUtil.GetCarFaceUrl(UserManager.getInstance().GetUserName()), photo);
	    	
	    	// temp.jpg in the face directory is the file that DoThread uploads and that mHandler
	    	// later decodes for the preview.
	    	String userface=String.format("%stemp.jpg",FileSys.GetFaceDir());
	    	File saveFile=new File(userface);

	    	try
	    	{
	    		if(!saveFile.getParentFile().exists())
	    		{
	    			saveFile.getParentFile().mkdirs();
	    		}
	    		if(saveFile.exists())saveFile.delete();
	    		//生成文件
	    		saveFile.createNewFile();
	    		
	    		FileOutputStream outStream=new FileOutputStream(saveFile);

	    		// Written as JPEG at quality 100.
	    		photo.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
	    		
	    		outStream.close();			
	    	}
	    	catch(FileNotFoundException e)
	    	{		
	    		// File errors end the method with a toast and no upload.
	    		Toast.makeText(this, "爱车头像上传失败", Toast.LENGTH_LONG).show();
	    		return ;
	    	}
	    	catch(IOException e)
	    	{	
	    		Toast.makeText(this, "爱车头像上传失败", Toast.LENGTH_LONG).show();
	    		return ;
	    	}
	    	String url=NetWorkUtil.GetCarFaceUrl(UserManager.getInstance().GetUserName());
	    	// The copy is named after the MD5 of the face URL, the key the file cache uses for
	    	// that URL, so the picture on disk matches the new one before the upload ends.
	    	FileSys.copyFile(userface, String.format("%s%s.jpg", FileSys.GetFaceDir(),MD5.MD5(url)), true);
	    	CommonHelper.showProgress(this, "正在上传爱车头像......");
        	// DoThread code 1 uploads temp.jpg and reports back through mHandler, which also
        	// closes this progress dialog.
        	new Thread(new DoThread(1, userface)).start();
	    }
		public void cropPhoto(String image)
		{
		        cropPhotoUri(imageUri);
		}

		private void cropPhotoUri(Uri source)
		{

		        // Starts the system crop activity on source and writes the result to imageUri; the
		        // result comes back as PIC_CROP.
		        Intent intent = new Intent("com.android.camera.action.CROP");
		        intent.setDataAndType(source, "image/*");
		        // When the input is imageUri too, the cropped picture replaces the original file.
		        intent.putExtra("output", imageUri);
		        setCropData(intent);
		        try
		        {
		            startActivityForResult(intent, PIC_CROP);			
		        }
		        catch(Exception e)
		        {
		        	// Any failure to start the crop activity, including no app to handle it, is
		        	// printed and told in a toast, and the flow stops.
		        	e.printStackTrace();
		        	Toast.makeText(this, "没有找到可用的裁剪程序", Toast.LENGTH_LONG).show();
		        }
		}

		
		/**
		 * Background job: what 1 uploads the file in obj and posts the result to mHandler; what 2
		 * uploads without reporting back.
		 */
		public class DoThread implements Runnable
	    {
	    	int what = 0;
	    	Object obj = null;
	    	
	    	public DoThread(int what, Object obj)
	    	{
	    		this.what = what;
	    		this.obj = obj;
	    	}
	    	
	    	private boolean UploadFace()
	    	{
	    		// obj must be a String path; it is sent as the car face of the current user.
	    		return NetWorkUtil.UploadCarFace(UserManager.getInstance().GetUserName(), (String)obj);
	    	}
	    	
	    	@Override
	    	public void run() 
	    	{
	    		switch(what)
	    		{
	    			case 1:
	    			{
	    				boolean bret = UploadFace(); //上传爱车头像
	    				// The message what is 1000 + 1 = 1001, the case mHandler handles. arg1 is
	    				// 1 or -1, and obj is replaced by the file path so the handler can decode
	    				// it.
	    				Message msg = Message.obtain(mHandler, what + 1000, Boolean.valueOf(bret));
	    				if(bret) msg.arg1 = 1;
	    				else msg.arg1 = -1;
	    				msg.obj = obj;
	    				mHandler.sendMessage(msg);
	    				break;
	    			}
	    				
	    			case 2:
	    			{
	    				UploadFace();
	    				break;
	    			}
	    			default:
	    				break;
	    		}
	    	}
	    }
	    
	    
	
	/**
	 * Shows brand choices in infoList. A cached list is shown at once; otherwise the brands for
	 * the current 4S shop are fetched with command 6002 and cached in pinPaiList.
	 */
	public void getPinPai()
	{
		if(pinPaiList.size()>0)
		{
			pos=0;
			str_list=BrandGetter.Pinpai2List(pinPaiList);
			InfoListAdapter adapter=new InfoListAdapter(str_list);
			infoList.setAdapter(adapter);
			infoList.setVisibility(View.VISIBLE);
		}
		else
		{
			// The shop id comes from SharedAdapter's stored shop info; the request is scoped to
			// that shop.
			Shop4sInfo shopinfo=SharedAdapter.getInstance(context).getShopInfo(context);
			//取得请求URL
			String url = String.format("%scmd=%d&shopId=%s", 
	                "http://www.api-server.example:8081/api.action?", 6002,shopinfo.getShopId());
			
			//请求数据类
			CommonHelper.showProgress(this,"正在加载...", true);
			AsyncHttpClient client = new AsyncHttpClient(); 
			PersistentCookieStore myCookieStore = new PersistentCookieStore(GlobalVariable.applicationContext);
			client.setCookieStore(myCookieStore);
			// 20-second timeout with at most one retry; failure shows a network error toast.
			client.setTimeout(20000);
			client.setMaxRetriesAndTimeout(1, 20000);
			 
			client.get(url,new AsyncHttpResponseHandler()
			{
		    	@Override
		    	public void onSuccess(String response)
		    	{	    				
		    		CommonHelper.closeProgress();
		    		
		    		try
		    		{			    	
	    				// The whole reply is parsed as a JSON array of PinpaiInfo, with no wrapper
	    				// object.
	    				if(response==null||response.length()==0)
	    				{
	    					Tip.show("无数据");
	    					return;
	    				}
	    				
	    				Gson gson=new Gson();
	    				pinPaiList=gson.fromJson(response,
		        				new TypeToken<List<PinpaiInfo>>(){}.getType());
		        		
		        		if(pinPaiList==null||pinPaiList.size()<=0)
		        		{
		        			Tip.show("无更多的数据");
		        			return;
		        		}
		        		

		        		// pos is set before the list is shown, so a click on infoList is written
		        		// to the brand row.
		        		pos=0;
		        		str_list=BrandGetter.Pinpai2List(pinPaiList);
		        		InfoListAdapter adapter=new InfoListAdapter(str_list);
		        		infoList.setAdapter(adapter);
		        		infoList.setVisibility(View.VISIBLE);
		        		
		        		
		    		}
		    		catch(Exception e)
		    		{
		    			// Any exception while parsing or showing the list, including Gson parse
		    			// errors, ends in the server-error toast.
		    			Tip.show("服务器出错");
		    		}
		    	}
		    	@Override
		    	public void onFailure(Throwable error, String content)
		    	{
		    		CommonHelper.closeProgress();
		    		
		    		Tip.show("网络错误，加载失败");
		    	}
			});			
		}	
	}
	
	
	/**
	 * Shows series choices for the given brand, from the cache or from command 6001 with the brand
	 * URL-encoded as UTF-8.
	 */
	public void getCheXi(String brand)
	{
		if(cheXiList.size()>0)
		{
			pos=1;
			str_list=BrandGetter.Chexi2List(cheXiList);
			InfoListAdapter adapter=new InfoListAdapter(str_list);
			infoList.setAdapter(adapter);
			infoList.setVisibility(View.VISIBLE);
		}
		else
		{
			Shop4sInfo shopinfo=SharedAdapter.getInstance(context).getShopInfo(context);
			try 
			{
				brand=URLEncoder.encode(brand, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			//取得请求URL
			String url = String.format("%scmd=%d&shopId=%s&brand=%s", 
                "http://www.api-server.example:8081/api.action?", 6001,shopinfo.getShopId(),brand);
			
			//请求数据类
			CommonHelper.showProgress(this,"正在加载...", true);
			AsyncHttpClient client = new AsyncHttpClient(); 
			PersistentCookieStore myCookieStore = new PersistentCookieStore(GlobalVariable.applicationContext);
			client.setCookieStore(myCookieStore);
			client.setTimeout(20000);
			client.setMaxRetriesAndTimeout(1, 20000);
			 
			client.get(url,new AsyncHttpResponseHandler()
			{
		    	@Override
		    	public void onSuccess(String response)
		    	{	    				
		    		CommonHelper.closeProgress();
		    		
		    		try
		    		{			    	
	    				if(response==null||response.length()==0)
	    				{
	    					Tip.show("无数据");
	    					return;
	    				}
	    				JSONObject json = new JSONObject(response);
	    				// Unlike the brand request, this reply is an object whose "result" string
	    				// holds the JSON array of ChexiInfo.
	    				String data = json.getString("result");
	    				Gson gson=new Gson();
		        		cheXiList=gson.fromJson(data,
		        				new TypeToken<List<ChexiInfo>>(){}.getType());
		        		if(cheXiList==null) cheXiList=new ArrayList<ChexiInfo>();
		        		
		        		if(cheXiList!=null&&cheXiList.size()>0)
		        		{
		        			pos=1;
		        			str_list=BrandGetter.Chexi2List(cheXiList);
		        			
		        			InfoListAdapter adapter=new InfoListAdapter(str_list);
		        			infoList.setAdapter(adapter);
		        			infoList.setVisibility(View.VISIBLE);
		        		}
		        		else
		        		{
		        			Tip.show("无更多的数据");
		        		}
		    		}
		    		catch(JSONException e)
		    		{
		    			Tip.show("服务器出错");
		    		}
		    	}
		    	@Override
		    	public void onFailure(Throwable error, String content)
		    	{
		    		CommonHelper.closeProgress();
		    		
		    		Tip.show("网络错误，加载失败");
		    	}
			});			
		}	
	}
	
	/**
	 * Shows model choices for the given series, from the cache or from command 6000 with the series
	 * name URL-encoded as UTF-8.
	 */
	public void getCheKuan(String chexi)
	{
		Shop4sInfo shopinfo=SharedAdapter.getInstance(context).getShopInfo(context);
		if(cheKuanList.size()>0)
		{
			pos=2;
			str_list=BrandGetter.Chekuanyear2List(cheKuanList);
			InfoListAdapter adapter2=new InfoListAdapter(str_list);
			infoList.setAdapter(adapter2);
			infoList.setVisibility(View.VISIBLE);
		}
		else
		{
			//取得请求URL
			try
			{
				if(chexi!=null) chexi=URLEncoder.encode(chexi, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String url = String.format("%scmd=%d&shopId=%s&seriesName=%s", 
					"http://www.api-server.example:8081/api.action?", 6000,shopinfo.getShopId(),chexi);
			
			//请求数据类
			CommonHelper.showProgress(this,"正在加载...", true);
			AsyncHttpClient client = new AsyncHttpClient(); 
			PersistentCookieStore myCookieStore = new PersistentCookieStore(GlobalVariable.applicationContext);
			client.setCookieStore(myCookieStore);
			client.setTimeout(20000);
			client.setMaxRetriesAndTimeout(1, 20000);
			
			client.get(url,new AsyncHttpResponseHandler()
			{
		    	@Override
		    	public void onSuccess(String response)
		    	{	    				
		    		CommonHelper.closeProgress();
		    		
		    		try
		    		{			    	
	    				if(response==null||response.length()==0)
	    				{
	    					Tip.show("无数据");
	    					return;
	    				}
	    				JSONObject json = new JSONObject(response);
	    				// A "code" key shows the server-error toast, but parsing goes on; the
	    				// reply is still used if it has the keys read below.
	    				if(json.has("code"))
	    				{
	    					Tip.show("服务器出错");
	    				}   
	    				// The count itself is not used, but a missing "totalCount" throws
	    				// JSONException and ends in the server-error toast.
	    				json.getInt("totalCount");
	    				String data = json.getString("result");
	    				Gson gson=new Gson();
		        		cheKuanList=gson.fromJson(data,
		        				new TypeToken<List<ChekuanInfo>>(){}.getType());
		        		if(cheKuanList==null) cheKuanList=new ArrayList<ChekuanInfo>();
		        		
		        		if(cheKuanList!=null&&cheKuanList.size()>0)
		        		{
		        			pos=2;
		        			str_list=BrandGetter.Chekuanyear2List(cheKuanList);
		        			InfoListAdapter adapter2=new InfoListAdapter(str_list);
		        			infoList.setAdapter(adapter2);
		        			infoList.setVisibility(View.VISIBLE);
		        		}
		        		else
		        		{
		        			Tip.show("无更多的数据");
		        		}
		    		}
		    		catch(JSONException e)
		    		{
		    			Tip.show("服务器出错");
		    		}
		    	}
		    	@Override
		    	public void onFailure(Throwable error, String content)
		    	{
		    		CommonHelper.closeProgress();
		    		
		    		Tip.show("网络错误，加载失败");
		    	}
			});			
		}
	}
	
	
	
	 /**
	  * Plain one-line adapter for the picker strings; the clicked position is looked up in
	  * str_list, not in this adapter.
	  */
	 class InfoListAdapter extends BaseAdapter
		{
			List<String> infos;
			public InfoListAdapter(List<String> infos)
			{
				this.infos=infos;
			}
			
			@Override
			public int getCount()
			{
				return infos.size();
			}

			@Override
			public Object getItem(int arg0)
			{
				return infos.get(arg0);
			}

			@Override
			public long getItemId(int arg0)
			{
				// Every item reports id 0, so click handlers must use the position, not the id.
				return 0;
			}
			/**
			 * A single holder field is shared by all rows and only used inside getView.
			 */
			viewHolder holder;

			
			@Override 
			public View getView(final int arg0, View convertView,
					ViewGroup arg2)
			{
				if(convertView==null)
				{
					convertView=LayoutInflater.from(CarSettingActivity_new.this).inflate(R.layout.info_list_item, null);
					holder=new viewHolder();
					convertView.setTag(holder);
					
					holder.text1=(TextView)convertView.findViewById(R.id.text1);
				}
				else
				{
					holder=(viewHolder)convertView.getTag();
				}
				
				
				holder.text1.setText(infos.get(arg0));
				
				return convertView;
			}
			class viewHolder
			{
				TextView text1;
			}
		}
	
	 @Override
		public boolean onTouchEvent(MotionEvent event)
		{
			
				// Any touch that reaches the activity, meaning no child view took it, closes the
				// picker, and the touch is always reported as handled.
				infoList.setVisibility(View.GONE);
		
			super.onTouchEvent(event);
			return true;
		}
	   
	   
	 /**
	  * Back closes an open picker first and finishes the activity only when no picker is open;
	  * Menu and other keys go to the default handling.
	  */
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event)
		{
			switch (keyCode)
			{
			 	case KeyEvent.KEYCODE_MENU:
					break;
				case KeyEvent.KEYCODE_BACK:
				{
					
					if(infoList.getVisibility()==View.VISIBLE)
					{
						
							infoList.setVisibility(View.GONE);
						
					}
					else
					{
						finish();
					}
					return true;
				}
				default:
					break;
			}
			return super.onKeyDown(keyCode, event);
		}
	 /**
		 * 内嵌类
		 *
		 */
		public class CarSettingInfo
		{
			/**
			 * Label shown in the title column of a row.
			 */
			public String title="";
			/**
			 * Current value of the row; an empty string when not set. CarSettingInfo rows built by
			 * the picker may hold null here.
			 */
			public String data="";
			/**
			 * Drawable id of the row's icon, or 0 for no icon; the adapters hide the icon view
			 * when it is 0.
			 */
			public int pad=0;
			/**
			 * Builds a row with an empty value.
			 */
			public CarSettingInfo(String title,int pad)
			{
				this.title=title;
				this.pad=pad;
			}
			public CarSettingInfo(String title,String value,int pad)
			{
				this.title=title;
				this.pad=pad;
				this.data=value;
			}
		}
		
		/**
		 * 内嵌类
		 *
		 */
		public class ItemAdapter extends ArrayAdapter
		{
	        /**
	         * Row views kept in the tag of a recycled row, so findViewById runs only when a row is
	         * inflated.
	         */
	        class ViewHolder
	        {
	        	TextView title;
	        	EditText value;	  
	        	TextView valueText;
	        	ImageView pad;
	        	Spinner spinner;
	        }


	        private int mLayout;
	        private Context mContext;
	        private List<CarSettingInfo> mList;
	        /**
	         * Not read anywhere in this adapter.
	         */
	        private HashMap<Integer, Spinner> mSpinnerMap = new HashMap<Integer, Spinner>();
	    	private ArrayAdapter adapter2;

	        public void setList(List objects)
	        {
	        	mList=objects;
	        }
	        
	        /**
	         * Copies the fuel grade chosen in the row-3 spinner into mCarSettingInfo.
	         */
	        class SpinnerXMLSelectedListener implements AdapterView.OnItemSelectedListener
	        {
	            private int position = 0;

	            public SpinnerXMLSelectedListener(int pos)
	            {
	            	this.position = pos;
	            }
	            
	            @Override
	            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id)
	            {
	                // The chosen string comes from R.array.petrol through the spinner's adapter.
	                String data = (String) adapterView.getAdapter().getItem(pos);
	                mCarSettingInfo.setPetrol(data);
	            }
	            @Override
	            public void onNothingSelected(AdapterView<?> arg0) {}
	        }
	        
	        /**
	         * resource is passed only to the superclass; the row layout used in getView is
	         * textViewResourceId.
	         */
	        public ItemAdapter(Context context, int resource, int textViewResourceId,List objects)
	        {
	          super(context, resource, textViewResourceId, objects);
	          mLayout=textViewResourceId;
	          mContext=context;
	          mList=objects;
	        }
	        
	        @Override
	        public int getCount()
	        {
	        	return mList.size();
	        }
	        
	        @Override
	        public Object getItem(int position)
	        {
	        	return mList.get(position);
	        }

	        @Override
	        public long getItemId(int position)
	        {
	        	return position;
	        }

	        /**
	         * Builds one row. Its behaviour depends on position: 0 to 2 open pickers when tapped,
	         * 3 is the fuel-grade spinner, 4 and 5 are editable numbers, as listed for mCarInfo.
	         */
	        @Override
			public View getView(final int position, View convertView, ViewGroup parent)
	        {
	        	ViewHolder holder;
	        	if(convertView == null)
	        	{
	        		convertView = LayoutInflater.from(mContext).inflate(mLayout, null);

	        		holder = new ViewHolder();
	        		
	        		holder.title=(TextView)convertView.findViewById(R.id.title);
		        	holder.value=(EditText)convertView.findViewById(R.id.value);
		        	holder.valueText=(TextView)convertView.findViewById(R.id.valueText);
		        	holder.pad=(ImageView)convertView.findViewById(R.id.pad);
		        	holder.spinner = (Spinner) convertView.findViewById(R.id.spinner1);
		        	
		        	convertView.setTag(holder);	        		
	        	}
	        	else
	        	{
	        		holder = (ViewHolder) convertView.getTag();
	        	}
	        	
	        	// The same value is put into both the EditText and the read-only TextView;
	        	// visibility below decides which one shows.
	        	holder.title.setText(mList.get(position).title);
	        	holder.value.setText(mList.get(position).data);
	        	holder.valueText.setText(mList.get(position).data);
	        	
	        	//初始化汽油型号下拉框
	        	holder.spinner.setVisibility(View.GONE);

	        	// Rows with pad 0 hide the icon; an icon hidden once on a recycled view is not
	        	// made visible again here.
	        	if(mList.get(position).pad>0)
	        	{
	        		holder.pad.setImageResource(mList.get(position).pad);
	        	}
	        	else
	        	{
	        		holder.pad.setVisibility(View.GONE);
	        	}
	        	
	        
	        	// Row 3 shows a spinner of R.array.petrol instead of text; the saved grade is
	        	// preselected by looking up its string in the array.
	        	if (position == 3) {
					holder.valueText.setVisibility(View.GONE);
					holder.spinner.setVisibility(View.VISIBLE);
					int temtArrId = R.array.petrol;
					adapter2 = ArrayAdapter
							.createFromResource(mContext,temtArrId,
									R.layout.item_spinner);
					if (adapter2 != null) {
						// 设置风格
						adapter2.setDropDownViewResource(R.layout.item_spinner);
						// 适配器和数据一起绑定（这里是adapter +xml 和数据）
						holder.spinner.setAdapter(adapter2);
						holder.spinner.setSelection(adapter2.getPosition(mList.get(position).data));
					}
					//防止下拉框与键盘冲突
					holder.spinner.setOnTouchListener(new View.OnTouchListener()
		        	{
						@Override
						public boolean onTouch(View v, MotionEvent event) 
						{
							CommonHelper.hideImputMethode(CarSettingActivity_new.this);
							return false;
						}			        		
		        	});
					
					// The listener writes the grade into mCarSettingInfo whenever the selection is
					// made, including the first selection set above.
					holder.spinner.setOnItemSelectedListener(new SpinnerXMLSelectedListener(position));
				}
					
	        	
				// Tank volume (4) and displacement (5) are edited in place; a watcher writes each
				// non-empty value into mCarSettingInfo.
				if(position==4||position==5)
	        	{
	        		holder.value.setVisibility(View.VISIBLE);
	        		
	        		holder.value.addTextChangedListener(new TextWatcher(){

						@Override
						public void afterTextChanged(Editable s)
						{
							// Empty text is ignored, so clearing a field leaves the last value in
							// mCarSettingInfo; CheckInputData reads row 4 again from the view for
							// this reason.
							if(s!=null&&s.toString().length()>0)
							{
								String data=s.toString();
				    			switch(position)
				    			{
				    				case 4:
				    					mCarSettingInfo.setFuleTank(data);
				    					break;
				    				case 5:
				    					mCarSettingInfo.setDisplacement(data);
				    					break;
				    				default:
				    					break;
				    			}
							}
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start,
								int count, int after)
						{
						}

						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count)
						{
						}
	        			
	        		});
	        		
	        		holder.valueText.setVisibility(View.GONE);
	        	}
				else
				{
					holder.value.setVisibility(View.GONE);
				}
	        	
	        	// Tapping the value text of rows 0, 1 or 2 opens that picker; series uses the
	        	// brand in row 0 and model uses the series in row 1.
	        	holder.valueText.setOnClickListener(new View.OnClickListener()
	        	{
					@Override
					public void onClick(View arg0)
					{
						switch(position)
						{
							case 0:
								getPinPai();
								break;
							case 1:
								getCheXi(mList.get(0).data);
								break;
							case 2:
								getCheKuan(mList.get(1).data);
								break;
							default:
								break;
						}
					}	        		
	        	});
	        	
        		// Tapping a row's title closes any open picker.
        		holder.title.setOnClickListener(new View.OnClickListener()
	        	{
					@Override
					public void onClick(View arg0)
					{
						infoList.setVisibility(View.GONE);
					}        		
	        	});	        	
	        	return convertView;
	        }
		}
		
		
		/**
		 * Adapter for the second list: every row is an editable text field whose input is forced
		 * to upper case.
		 */
		public class ItemAdapter2 extends ArrayAdapter {

		

	        class ViewHolder
	        {
	        	TextView title;
	        	EditText value;	  
	        	TextView valueText;
	        	ImageView pad;	
	        	Spinner spinner;
	        }


	        private int mLayout;
	        private Context mContext;
	        private List<CarSettingInfo> mList;
	        
	        
	        public void setList(List objects)
	        {
	        	mList=objects;
	        }
	        
	        public ItemAdapter2(Context context, int resource, int textViewResourceId,List objects)
	        {
	          super(context, resource, textViewResourceId, objects);
	          mLayout=textViewResourceId;
	          mContext=context;
	          mList=objects;
	        }
	        
	        @Override
	        public int getCount()
	        {
	        	// Always reports one row, so only the license plate row (index 0 of mCarInfo2) is
	        	// shown; CheckInputData reads that row through getChildAt(0).
	        	return 1;
	        }
	        
	        @Override
	        public Object getItem(int position)
	        {
	        	return mList.get(position);
	        }

	        @Override
	        public long getItemId(int position)
	        {
	        	return position;
	        }

	        @Override
			public View getView(final int position, View convertView, ViewGroup parent)
	        {
	        	ViewHolder holder;
	        	if(convertView == null)
	        	{
	        		convertView = LayoutInflater.from(mContext).inflate(mLayout, null);

	        		holder = new ViewHolder();

	        		convertView.setTag(holder);
	        	
	        
	        		holder.title=(TextView)convertView.findViewById(R.id.title);
		        	holder.value=(EditText)convertView.findViewById(R.id.value);
		        	holder.valueText=(TextView)convertView.findViewById(R.id.valueText);
		        	holder.pad=(ImageView)convertView.findViewById(R.id.pad);	 
		        	holder.spinner = (Spinner) convertView.findViewById(R.id.spinner1);
	        	}
	        	else
	        	{
	        		holder = (ViewHolder) convertView.getTag();
	        	}
	        	// Plain text input, so the upper-case watcher below applies to letters typed into
	        	// the plate.
	        	holder.value.setInputType(InputType.TYPE_CLASS_TEXT);   
	        	holder.title.setText(mList.get(position).title);
	           	holder.value.setText(mList.get(position).data);
	        	// The watcher uses this final copy because the local holder variable can't be used
	        	// in the anonymous class.
	        	final ViewHolder fixedHolder = holder;
	        	// 输入内容自动转为大写
	        	holder.value.addTextChangedListener(new TextWatcher() {
	      		  
				     private int location;
				     
				     @Override
				     public void onTextChanged(CharSequence s, int start, int before,
				        int count) {
				     }
				     
				     @Override
				     public void beforeTextChanged(CharSequence s, int start, int count,
				       int after) {
				      // Saves the cursor position before each edit so it can be put back after the
				      // text is rewritten in upper case.
				      location = fixedHolder.value.getSelectionStart();
				     }
				    
				     @Override
				     public void afterTextChanged(Editable s) {	     
				      // Rewrites only when the text has lower-case letters; the setText below
				      // fires this watcher again, and that second pass sees all-upper-case text
				      // and stops.
				      if(!fixedHolder.value.getText().toString().toUpperCase().equals(fixedHolder.value.getText().toString())){
				       
				    	  fixedHolder.value.setText(fixedHolder.value.getText().
				                toString().toUpperCase());
				    	  Editable etable = fixedHolder.value.getText();
				       // setText moves the cursor, so it is put back at the saved location.
				       Selection.setSelection(etable, location);
				      }

				     } 	    
				    });				  
	        	
		        // A zero pad hides the icon, the same rule as in ItemAdapter.
		        if(mList.get(position).pad>0)
	        	{
	        		holder.pad.setImageResource(mList.get(position).pad);
	        	}
	        	else
	        	{
	        		holder.pad.setVisibility(View.GONE);
	        	}
		        holder.spinner.setVisibility(View.GONE);
		    
	        	// The EditText always shows and the TextView is hidden, because every row in this
	        	// list is typed in.
	        	holder.value.setVisibility(View.VISIBLE);
	        	
	        	holder.valueText.setVisibility(View.GONE);
	        	
	        
	        	return convertView;
	        }

		}
	
}
