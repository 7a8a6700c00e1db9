/*
 * Keeps one process-wide handle to the chat service. getInstance binds to the service with action
 * cn.alvato.chat.service in this app's package, and the ServiceConnection stores the returned
 * ChatClient binder in static state shared by every caller. When the binder is present, login
 * tears down the current session and logs in at once; otherwise it saves the credentials until
 * onServiceConnected replays them. getReceivedMessage reads a stored incoming message back through
 * MessageProvider. sendMessage and destroy require the binder to be connected already.
 */
package cn.alvato.chat.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import org.jivesoftware.smack.packet.Message;

public class ChatServerUtil {
	private static ChatServerUtil mChatServerUtil;
	private static ChatClient mChatClient;
	private static Application mApplication;
	private static ContentResolver resolver;
	private static String mLoginJid;
	private static String mLoginPasswd;
	private static MyConn mConn;

	private ChatServerUtil() {
	}

	/**
	 * @return ChatServerUtil单例
	 */
	public static synchronized ChatServerUtil getInstance(Application application) {
		if (mChatServerUtil == null) {
			mChatServerUtil = new ChatServerUtil();
		}
		// A new bind is issued on every call while the binder is missing, even if an earlier bind
		// is still pending; the earlier connection is unbound first, so only one MyConn stays
		// registered.
		if (mChatClient == null) {

			Intent intent = new Intent();
			intent.setAction("cn.alvato.chat.service");
			intent.setPackage(application.getPackageName());
			if (mConn != null) {
				// Unbinds through the Application saved by the earlier call, which may differ from
				// the one passed in now.
				mApplication.unbindService(mConn);
			}
			mApplication = application;
			mConn = new MyConn();
			application.bindService(intent, mConn, Context.BIND_AUTO_CREATE);
			// resolver is assigned only here, so getReceivedMessage needs getInstance to have
			// reached this branch at least once.
			resolver = mApplication.getContentResolver();
		}
		return mChatServerUtil;
	}

	/**
	 * @desc	登陆
	 * @param jid
	 * @param passwd
	 * @throws Exception
	 */
	public void login(String jid, String passwd) throws Exception {
		Log.d("xiaohua", "chat util login");
		if (mChatClient != null) {
			// 登录之前先销毁再登陆
			mChatClient.destroy();
			mChatClient.login(jid, passwd);
		} else {
			// the binder arrives on this (main) thread later: log in when it does
			mLoginJid = jid;
			// Only the latest credentials are kept: a second call before the bind completes
			// overwrites the first.
			mLoginPasswd = passwd;
		}
	}

	/**
	 * @desc	发送消息
	 * @param to
	 * @param message
	 * @param packetId	回执中的消息ID
	 * @throws Exception
	 */
	public void sendMessage(String to, String message, String packetId) throws Exception {
		// mChatClient is null before the service connects and after it disconnects, so calling
		// this then throws NullPointerException.
		mChatClient.sendMessage(to, message, packetId);
	}

	/**
	 * @desc	对应客户端的destroy
	 * @throws Exception
	 */
	public void destroy() throws Exception {
		mChatClient.destroy();
	}

	/**
	 * @desc	按消息ID查询已接收的消息
	 */
	public Message getReceivedMessage( String messageid ) {
		Cursor cursor=null;
		// This Message is returned as is when no row matches or the query throws, so the result is
		// never null but may be empty.
		Message message = new Message();
		try
		{
			// Blocks the calling thread for 100 ms before the query; an interrupt goes to the
			// catch and yields the empty Message.
			Thread.sleep(100);
			System.out.println("cursor messageid " + messageid);
			Uri uri = Uri.parse("content://cn.alvato.chat.provider.MessageProvider/messages");
			// Matches rows with this messageid whose flag is 1; the provider's messages path
			// applies this selection unchanged.
			cursor = resolver.query(uri, null, "messageid= ? and flag= ? ", new String[]{messageid,"1"},null);
			// getCount runs before the null check below, so a null cursor throws here, is caught,
			// and yields the empty Message.
			System.out.println("cursor count " + cursor.getCount());
			if(cursor != null  && cursor.getCount() > 0){
				// Only the first matching row is read when several rows share the messageid.
				if(cursor.moveToFirst()){
					message.setTo(cursor.getString(cursor.getColumnIndex("toJid")));
					message.setFrom(cursor.getString(cursor.getColumnIndex("fromJid")));
					System.out.println("cursor PackID " + cursor.getString(cursor.getColumnIndex("messageid")));
					message.setPacketID(cursor.getString(cursor.getColumnIndex("messageid")));
					message.setBody(cursor.getString(cursor.getColumnIndex("body")));
					System.out.println("aaa" + cursor.getString(cursor.getColumnIndex("body")));
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(cursor!=null)
				cursor.close();
		}
		return message;
	}

	private static class MyConn implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// asInterface turns the raw IBinder into the ChatClient interface that login,
			// sendMessage and destroy call.
			mChatClient = ChatClient.Stub.asInterface(iBinder);
			// Replays credentials saved by login; clearing mLoginJid afterwards keeps a later
			// reconnect from logging in again with them.
			if (mLoginJid != null) {
				try {
					mChatServerUtil.login(mLoginJid, mLoginPasswd);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mLoginJid = null;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Clearing the binder makes the next getInstance call bind again.
			mChatClient = null;
		}
	};

}
