/*
 * Holds shared string constants. These are intent actions under the org.androidpn.client prefix
 * for notification events and connection states, the SharedPreferences file name
 * client_preferences, and the key names for connection details, device id, settings toggles and
 * notification fields.
 */
package cn.alvato.chat.service;

/**
 * @desc 常量类
 */
public class Constants {

	/**
	 * Action: Show notification
	 */
	public static final String ACTION_SHOW_NOTIFICATION = "org.androidpn.client.SHOW_NOTIFICATION";

	/**
	 * Action: Notification clicked
	 */
	public static final String ACTION_NOTIFICATION_CLICKED = "org.androidpn.client.NOTIFICATION_CLICKED";

	/**
	 * Action: Notification cleared
	 */
	public static final String ACTION_NOTIFICATION_CLEARED = "org.androidpn.client.NOTIFICATION_CLEARED";

	/**
	 * Save Keys
	 */
	public static final String SHARED_PREFERENCE_NAME = "client_preferences";
	/**
	 * From here through VERSION, each key's text is the constant's own name; ISLOGOUTBYKICKOFFLINE
	 * below uses a lowercase form instead.
	 */
	public static final String API_KEY = "API_KEY";
	public static final String XMPP_HOST = "XMPP_HOST";
	public static final String XMPP_PORT = "XMPP_PORT";
	public static final String XMPP_USERNAME = "XMPP_USERNAME";
	public static final String XMPP_PASSWORD = "XMPP_PASSWORD";
	public static final String DEVICE_ID = "DEVICE_ID";
	public static final String VERSION = "VERSION";
	public static final String ISLOGOUTBYKICKOFFLINE="islogoutbykickoffline";
	
	public static final String EMULATOR_DEVICE_ID = "EMULATOR_DEVICE_ID";

	public static final String SETTINGS_NOTIFICATION_ENABLED = "SETTINGS_NOTIFICATION_ENABLED";
	public static final String SETTINGS_SOUND_ENABLED = "SETTINGS_SOUND_ENABLED";
	public static final String SETTINGS_VIBRATE_ENABLED = "SETTINGS_VIBRATE_ENABLED";
	public static final String SETTINGS_TOAST_ENABLED = "SETTINGS_TOAST_ENABLED";
	
	public static final String NOTIFICATION_MESSAGE_TYPE = "NOTIFICATION_MESSAGE_TYPE";
	public static final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";
	public static final String NOTIFICATION_MSG_ID = "NOTIFICATION_MSG_ID";
	public static final String NOTIFICATION_MSG_TITLE = "NOTIFICATION_MSG_TITLE";
	
	public static final String NOTIFICATION_ICON = "NOTIFICATION_ICON";
	public static final String NOTIFICATION_ISSTARTACTIVITY="NOTIFICATION_ISSTARTACTIVITY";
	public static final String CALLBACK_ACTIVITY_PACKAGE_NAME = "CALLBACK_ACTIVITY_PACKAGE_NAME";
	public static final String CALLBACK_ACTIVITY_CLASS_NAME = "CALLBACK_ACTIVITY_CLASS_NAME";
	public static final String NOTIFICATION_MSG_SHOP4S = "NOTIFICATION_MSG_SHOP4S";
	public static final String NOTIFICATION_DISABLE = "NOTIFICATION_DISABLE";
	public static final String SETTINGS_LOGINSECRET="SETTINGS_LOGINSECRET";
	
	/**
	 * The text includes a semicolon and a trailing space, so it must be used exactly as written
	 * wherever the key is stored or compared.
	 */
	public static final String SETTINGS_OIL="SETTINGS_OIL; ";//历史加油
	/**
	 * Connection-state actions; they share the org.androidpn.client prefix with the notification
	 * actions above.
	 */
	public static final String ACTION_AUTHENTICATED = "org.androidpn.client.AUTHENTICATED";
	public static final String ACTION_DISCONNECT = "org.androidpn.client.DISCONNECT";
	public static final String ACTION_CONNECTING = "org.androidpn.client.CONNECTING";
	public static final String ACTION_CONNECTERR = "org.androidpn.client.CONNECERR";
	public static final String ACTION_KICKEDOFFLINE = "org.androidpn.client.KICKEDOFFLINE";
}
