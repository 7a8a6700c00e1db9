package cn.alvato.chat.service;

interface ChatClient {
	void sendMessage(String user, String message, String packetId);
	void login(String account, String password);
	void destroy();
}
