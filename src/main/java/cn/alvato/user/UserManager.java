/*
 * Keeps the signed-in user for the app as a lazily created singleton and drives login against a
 * remote service. requestLogin records the credentials and the LoginActivity, then
 * UserLoginRequest sends an asynchronous GET. Its callbacks pack the outcome into a message with
 * what 1001 and post it to m_handler, which closes the progress display and either calls onLoginOk
 * on that activity or shows the error text as a toast. m_selfInfo is the shared state: the login
 * response fills it, SaveLoginUser and GetUserFromDb move it to and from the "carbox.db" table,
 * and most getters return an empty string or null when it is null.
 */
package cn.alvato.user;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.alvato.carbox.CarBoxApp;
import cn.alvato.carbox.data.UserInfo;
import cn.alvato.carbox.ui.LoginActivity;
import cn.alvato.carbox.util.CommonHelper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import java.util.List;

import net.tsz.afinal.FinalDb;

import org.gl.android.GlobalVariable;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {
	/**
	 * The single instance; getInstance replaces it with a new one when its handler thread has
	 * died, which drops the current m_selfInfo.
	 */
	private static UserManager m_manager = null;
	private UserInfo m_selfInfo;
	private boolean m_bRemberPwd = true;
	private boolean mIsLogin = false;
	private LoginActivity mLoginActivity;
	
	public boolean bind4s = false;
	public boolean flag = false;
	
	public double vesion = 0.0;
	/**
	 * Set only by a successful login: ver holds the integer part of the server's osver, and opCode
	 * and codeTime copy its code and codetime fields.
	 */
	public int  ver = 0;
	public int  opCode;
	public int codeTime;
	
	public static UserManager getInstance() 
	{
		// The m_handler initializer runs inside the constructor, so the handler is bound to the
		// looper of the thread that first calls getInstance; when that looper's thread has ended,
		// a new instance with a new handler replaces the old one, losing its user data.
		if (m_manager == null) {
			m_manager = new UserManager();
		}
		// 如果存在的handler线程已经被结束，重新创建handler
		else if (!m_manager.m_handler.getLooper().getThread().isAlive()) {
			Log.e("UserManager looper",
					String.valueOf(m_manager.m_handler.getLooper().getThread()
							.isAlive())
							+ "_"
							+ m_manager.m_handler.getLooper().getThread()
									.getName());

			m_manager = new UserManager();
		}

		return m_manager;
	}
    
    /**
     * The activity is kept so the handler can call onLoginOk on it; m_selfInfo is rebuilt before
     * the request, so any previously loaded user is replaced even if this login fails.
     */
    public void requestLogin(String userId, String pwd, boolean bRem, LoginActivity loginActivity)
    {
    	m_bRemberPwd = bRem;
    	m_selfInfo = new UserInfo();
		m_selfInfo.setUserName(userId);
		m_selfInfo.setUserPass(pwd);
		m_selfInfo.setRemPass(m_bRemberPwd ? "1":"0");
    	mLoginActivity = loginActivity;
    	UserLoginRequest(userId, pwd, bRem);
    }
    
    public void logout(Context ctx)
    {
		// Only a user that has a database id gets isLogin "0" written to its stored row and the
		// in-memory user cleared; a user with no id stays in memory.
		FinalDb finalDb = FinalDb.create(ctx, "carbox.db");
		
		ContentValues values = new ContentValues();
		values.put("isLogin", "0");
		if (null != m_selfInfo && null != m_selfInfo.getId())
		{
			finalDb.update(m_selfInfo, null, values);
			m_selfInfo = null;
		}
    }
    
    private void UserLoginRequest(final String name, final String pass, final boolean bRem)
    {
    	// The password is URI-encoded before it goes into the path, while the user id is inserted
    	// as given.
    	String strUrl = String.format("%scarboxlogin/uid:%s/pwd:%s/ver:1/code:1", "http://www.service.example:82/api/", name, Uri.encode(pass));
    	AsyncHttpClient client = new AsyncHttpClient();
    	PersistentCookieStore myCookieStore = new PersistentCookieStore(GlobalVariable.applicationContext);
    	client.setCookieStore(myCookieStore);
    	client.setTimeout(20 * 1000);
    	client.get(strUrl, new AsyncHttpResponseHandler() {
	      	 @Override
	      	 public void onSuccess(String response) {
	      		Message msg = new Message();
	      		// arg1 stays -1 unless every field below parses; the handler treats only arg1 == 1
	      		// as success.
	      		msg.arg1 = -1;
	      		msg.what = 1001;
	      		
				try {
					JSONObject jsonObject = new JSONObject(response);
					
					boolean bRet = jsonObject.getBoolean("isok");
					if (!bRet) {
						// Server-reported failure: its err text becomes the toast.
						msg.obj = jsonObject.getString("err");
		      		} else {
		      			int flag = jsonObject.getInt("flag");
		      			
		      			jsonObject.getBoolean("specialUser");
		      			// m_selfInfo may have been cleared, for example by logout, while the
		      			// request was in flight, so it is rebuilt from the captured name, pass and
		      			// bRem.
		      			if (null == m_selfInfo) {
		      				m_selfInfo = new UserInfo();
		      				m_selfInfo.setUserName(name);
		      				m_selfInfo.setUserPass(pass);
		      				m_selfInfo.setRemPass(bRem ? "1" : "0");
		      			}
		      			m_selfInfo.setUserNickName(jsonObject.getString("nickname"));
		      			m_selfInfo.setUserName4Push(jsonObject.getString("userName4Push"));
		      			m_selfInfo.setFlag(flag);
		      			
		      			// Takes the part of osver before the first dot: "4.2" gives indexVar 1 and
		      			// ver 4.
		      			int indexVar = jsonObject.getString("osver").indexOf(".");
		      			ver = Integer.parseInt(jsonObject.getString("osver").substring(0, indexVar));
		      			opCode = jsonObject.getInt("code");
		      			codeTime = jsonObject.getInt("codetime"); 
		      			
						msg.arg1 = 1;
		      		}
				} catch (JSONException e) {
					e.printStackTrace();
					// A missing or mistyped field ends up here, and the login is reported as
					// failed with a generic message.
					msg.obj = "未知错误，登录失败";
				}

	      		// Sending through m_handler moves the result to the handler's thread, where the UI
	      		// calls are made.
	      		m_handler.sendMessage(msg);
	      	 }
	      	 @Override
	      	 public void onFailure(Throwable e, String response) {
	      		// Every transport failure maps to one fixed network-error message.
	      		Message msg = new Message();
	      		msg.arg1 = -1;
	      		msg.what = 1001;
	      		msg.obj = "网络错误，登录失败";

	      		m_handler.sendMessage(msg);
	      	 }
	     });
    }
    
    /**
     * 获取用于推送的用户名
     */
    public String GetUserName4Push() {
    	// Returns an empty string, not null, when no user is loaded; GetNickName returns null in
    	// that case instead.
    	if (m_selfInfo != null) {
    		return m_selfInfo.getUserName4Push();
    	}
    	
    	return "";
    }
    
    /**
     * 获取用户名
     */
    public String GetUserName() {
    	if (m_selfInfo != null) {
    		return m_selfInfo.getUserName();
    	}
    	
    	return "";
    }
    
    /**
     * 设置用户密码
     */
    public void SetPass(String pass) {
    	// Needs a loaded user: with m_selfInfo null this method and SetNickName throw
    	// NullPointerException.
    	m_selfInfo.setUserPass(pass);
    }
    
    /**
     * 设置昵称
     */
    public void SetNickName(String nickname) {
    	m_selfInfo.setUserNickName(nickname);
    }
    
    /**
     * 获取昵称
     */
    public String GetNickName() {
    	if (null == m_selfInfo) return null;
    	return m_selfInfo.getUserNickName();
    }
    
    /**
     * 获取用户信息
     */
    public UserInfo GetUserInfo() {
    	return m_selfInfo;
    }
    
	/**
     * 获取用户密码
     */
    public String GetPass() {
    	if (null == m_selfInfo) return "";
    	
    	return m_selfInfo.getUserPass();
    }
    
    /**
     * 判断是否记住密码
     */
    public boolean isRememberPwd() {
    	// Needs a loaded user whose remember flag is set; requestLogin stores "1" or "0".
    	return m_selfInfo.getRemPass().equals("1");
    }
    
    /**
     * 保存登录用户
     * @param con
     */
    public void SaveLoginUser(Context con) {
		FinalDb finalDb = FinalDb.create(con, "carbox.db");
		ContentValues values = new ContentValues();
	
		// Clears the isLogin flag on the current user's stored row, deletes every row with the
		// same user name, then saves the user again marked "1", so one row per name remains and it
		// is the logged-in one; a name such as a'b is matched as 'a''b'.
		values.put("isLogin", "0");
		finalDb.update(m_selfInfo, null, values);
		
		// 转义单引号，防止SQL注入
		finalDb.deleteByWhere(UserInfo.class, "username = '" + String.valueOf(m_selfInfo.getUserName()).replace("'", "''") + "'");
		
		m_selfInfo.setIsLogin("1");
		finalDb.save(m_selfInfo);
    }
    
    /**
     * 获取登录用户信息
     * @param con
     * @return
     */
    public boolean GetUserFromDb(Context con) {
    	FinalDb finalDb = FinalDb.create(con, "carbox.db");
	
    	// When several rows are marked logged in, the first one in id order is taken.
    	List<UserInfo> users = finalDb.findAllByWhere(UserInfo.class, "isLogin='1'", "id");
    	if (users != null && users.size() > 0) {
    		m_selfInfo = users.get(0);
    		return true;
    	}
    	
		return false;
    }

    public boolean isLogin() {
    	if (null == m_selfInfo) {
    		return false;
    	}
    	
    	boolean isLogin = false;
    	// An empty flag is set to "0" on the in-memory user, so this check can change m_selfInfo.
    	if (TextUtils.isEmpty(m_selfInfo.getIsLogin())) {
    		m_selfInfo.setIsLogin("0");
    		isLogin = false;
    	} else {
    		if (m_selfInfo.getIsLogin().equals("1")) {
    			isLogin = true;
    		} else {
    			isLogin = false;
    		}
    	}
    	
    	return isLogin;
    }

    /**
     * Runs on the looper bound at construction; 1001 is the only message it acts on.
     */
    private Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1001:
				CommonHelper.closeProgress();
				
				if (msg.arg1 == 1) {
					// 登录成功
					mLoginActivity.onLoginOk();
					mIsLogin = true;

				} else {
					String strRet = (String) msg.obj;
					Toast.makeText(CarBoxApp.getApplication().getApplicationContext(), strRet, Toast.LENGTH_LONG).show();
				}
				break;
			
			default:
				break;
			}
		}

	};
}
