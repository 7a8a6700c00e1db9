package cn.alvato.chat.smack;

/**
 * @desc 聊天连接: login, state, disconnect and sending
 */
public interface Smack {

	/**
	 * Connects and logs in; true when authenticated.
	 */
	public boolean login(String account, String password) throws Exception;

	public boolean isAuthenticated();

	public void disconnect();

	/**
	 * Sends a chat message asking for a delivery receipt; the result arrives as the
	 * cn.alvato.chat.SEND_SUCCESS or cn.alvato.chat.SendFailure broadcast with the packet id in
	 * "messageId".
	 */
	public void sendMessage(String user, String message, String packetId);
}
