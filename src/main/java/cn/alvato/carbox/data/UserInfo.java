/*
 * Plain holder for one user account: id, login name, avatar address, nickname, password, push
 * name, a numeric user type, a login marker and a remember-password value. Each field is read and
 * written through a getter/setter pair that does no checking.
 */
package cn.alvato.carbox.data;

import net.tsz.afinal.annotation.sqlite.Property;

public class UserInfo {
	private Integer id;//id
	private String userName;//账号
	private String face;//头像地址
	private String userNickName;//用户昵称
	private String userPass;//密码
	private String userName4Push;//用户推送的名称
	private int flag;//用户类型
	/**
	 * The afinal Property annotation gives the mapped column a default of "0", the same value as
	 * the field initializer, so a new object starts as not logged in.
	 */
	@Property(defaultValue = "0")
	private String isLogin = "0";//是否登录
	private String remPass;
	
	public String getRemPass() {
		return remPass;
	}
	public void setRemPass(String remPass) {
		this.remPass = remPass;
	}
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getUserPass() {
		return userPass;
	}
	public void setUserPass(String userPass) {
		this.userPass = userPass;
	}
	public String getFace() {
		return face;
	}
	public void setFace(String face) {
		this.face = face;
	}
	public String getUserNickName() {
		return userNickName;
	}
	public void setUserNickName(String userNickName) {
		this.userNickName = userNickName;
	}
	public String getIsLogin() {
		return isLogin;
	}
	public void setIsLogin(String isLogin) {
		this.isLogin = isLogin;
	}
	public String getUserName4Push() {
		return userName4Push;
	}
	public void setUserName4Push(String userName4Push) {
		this.userName4Push = userName4Push;
	}
	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	
	

}
