/*
 * Callback receiving a clicked map item's id and its integer coordinates.
 */
package cn.alvato.friend.ui;

public interface ItemInMapOnClick {
	public void onClick(int itemID, int latitude, int lon);
}
