package cn.alvato.friend.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * The recipients field of the friend message screen. It shows the chosen friends' names
 * separated by ";"; an id typed in by hand is accepted too.
 */
public class RecipientsEditor extends EditText {
	private List<FriendInfo> mFriends = new ArrayList<FriendInfo>();

	public RecipientsEditor(Context context) {
		super(context);
	}

	public RecipientsEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the given friends as the recipients, in place of what was there.
	 */
	public void AddFriends(ArrayList<FriendInfo> friends) {
		mFriends = new ArrayList<FriendInfo>(friends);
		StringBuilder sb = new StringBuilder();
		for (FriendInfo info : mFriends) {
			sb.append(showName(info)).append(";");
		}
		setText(sb.toString());
		setSelection(length());
	}

	/**
	 * The ids of the recipients now in the field, joined by ",": each entry is a chosen friend's
	 * name or an id typed in; anything else is left out.
	 */
	public String getIds() {
		StringBuilder sb = new StringBuilder();
		String[] items = getText().toString().split("[;,；，]+");
		for (String item : items) {
			item = item.trim();
			// an entry that is no chosen friend's name may hold several, split by spaces
			String[] parts = idOf(item) != null ? new String[] { item } : item.split("\\s+");
			for (String part : parts) {
				String id = idOf(part);
				if (id != null) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append(id);
				}
			}
		}
		return sb.toString();
	}

	private String idOf(String item) {
		for (FriendInfo info : mFriends) {
			if (item.equals(showName(info))) {
				return String.valueOf(info.fid);
			}
		}
		return item.matches("\\d+") ? item : null;
	}

	private static String showName(FriendInfo info) {
		return (info.name == null || info.name.length() == 0) ? String.valueOf(info.fid) : info.name;
	}
}
