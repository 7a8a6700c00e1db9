/*
 * Reacts to the chat status broadcasts whose actions are declared below, in most cases just by
 * printing the action. On a login failure or a connection time-out, it logs in again through
 * ChatServerUtil with the push user name and password from UserManager, catching and printing any
 * exception the attempt throws. The noConnectivity extra, false when absent, only decides whether
 * the user name is printed before that retry.
 */
package cn.alvato.chat.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.alvato.carbox.CarBoxApp;
import cn.alvato.user.UserManager;

/**
 * 
 * @desc 监听广播
 */
public class ChatReceiver extends BroadcastReceiver {

	/**
	 * CONNECTION_CLOSEDON_CONFICT, CONNECTIONCLOSEDONSERVERERROR and RECONNECTION_SUCCESSFUL have
	 * no branch in onReceive, so this receiver ignores those actions.
	 */
	public static final String CONNECTION_CLOSEDON_CONFICT="cn.alvato.chat.reLoginBroadcastReceiver";
	public static final String CONNECTIONCLOSEDONSERVERERROR="cn.alvato.chat.connectionClosedOnServerError";
	public static final String NEW_MESSAGE="cn.alvato.chat.newMessage";
	public static final String CONNECTION_CLOSEDON_ERROR="cn.alvato.chat.connectionClosedOnError";
	public static final String RECONNECTION_SUCCESSFUL="cn.alvato.chat.reconnectionSuccessful";
	public static final String CONNECTION_TIME_OUT="cn.alvato.chat.connectionTimeOut";
	public static final String SEND_SUCCESS = "cn.alvato.chat.SEND_SUCCESS";
	public static final String SEND_FAILURE = "cn.alvato.chat.SendFailure";
	public static final String LOGIN_SUCCESS = "cn.alvato.chat.loginsuccess";
	public static final String LOGIN_FAILE="cn.alvato.chat.loginfail";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isBreak=intent.getBooleanExtra("noConnectivity", false);
		if (LOGIN_SUCCESS.equals(intent.getAction())) {
			System.out.println("cn.alvato.chat.loginsuccess");
		} else if (LOGIN_FAILE.equals(intent.getAction())) {
			System.out.println("cn.alvato.chat.loginfail");
			// getInstance needs the Application; this cast sits outside the try, so an application
			// class other than CarBoxApp throws ClassCastException here.
			CarBoxApp app=(CarBoxApp)context.getApplicationContext();
			try {
				if(!isBreak){
					System.out.println("/////aaa"+UserManager.getInstance().GetUserName4Push());
				}
				// If the chat service is not bound yet, ChatServerUtil saves these credentials and
				// logs in once the binder arrives.
				ChatServerUtil.getInstance(app).login(UserManager.getInstance().GetUserName4Push(), UserManager.getInstance().GetPass());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (CONNECTION_CLOSEDON_ERROR.equals(intent.getAction())) {
			System.out.println("cn.alvato.chat.connectionClosedOnError");
		} else if (SEND_SUCCESS.equals(intent.getAction())) {
			System.out.println("cn.alvato.chat.SEND_SUCCESS");
		} else if (NEW_MESSAGE.equals(intent.getAction())) {
			// Name of the extra that carries the new message's id.
			String ESSAGEID = "messageId";
			System.out.println("cn.alvato.chat.newMessage" +intent.getStringExtra(ESSAGEID));
		}else if(SEND_FAILURE.equals(intent.getAction())){
			
		}else if(CONNECTION_TIME_OUT.equals(intent.getAction())){
			CarBoxApp app=(CarBoxApp)context.getApplicationContext();
			try {
				if(!isBreak){
					System.out.println("/////bbb"+UserManager.getInstance().GetUserName4Push());
				}
				ChatServerUtil.getInstance(app).login(UserManager.getInstance().GetUserName4Push(), UserManager.getInstance().GetPass());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
