/*
 * Mutable data holder with public fields and no behavior of its own.
 */
package cn.alvato.friend.data;

public class FriendAddr {
	public String uid;
	public double x;
	public double y;
	public int angle;
	public int speed;
	public int datatype;
	public int online;
	public long time;
}
