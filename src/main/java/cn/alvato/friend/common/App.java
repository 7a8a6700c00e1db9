/*
 * Application subclass that holds process-wide friend data in public collections. The constructor
 * creates them empty, so callers can fill them without null checks. mDemoApp is set in onCreate,
 * which gives static access to the instance once the application has started.
 */
package cn.alvato.friend.common;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class App extends Application {
    public static int now_uid = 0;
    
    static public App mDemoApp;
    public List<FriendsResult> mMyFriendsResults ;
	public Map<String,List<FriendsResult>> mMyFriendsGroupByFirstName ;
	public Map<String, Integer> mMyFriendsFirstNamePosition;
	public List<String> mMyFriendsFirstName ;
	public List<Integer> mMyFriendsPosition ;
	public App(){
		mMyFriendsResults=new ArrayList<FriendsResult>();
		mMyFriendsGroupByFirstName=new HashMap<String,List<FriendsResult>>();
		mMyFriendsFirstNamePosition=new HashMap<String, Integer>();
		 mMyFriendsFirstName = new ArrayList<String>();
		 mMyFriendsPosition = new ArrayList<Integer>();
	}
	public void onCreate() {
	      mDemoApp = this;
	      super.onCreate();
	  }
	
	@Override
	public void onTerminate() {
	
		super.onTerminate();
	}
    
    

}
