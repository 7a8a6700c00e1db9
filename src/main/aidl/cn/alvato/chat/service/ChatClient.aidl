package cn.alvato.chat.service;

interface ChatClient {
	void sendMessage(String user, String message);
	void login(String account, String password);
	void destroy();
}
