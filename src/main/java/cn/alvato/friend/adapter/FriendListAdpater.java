/*
 * Adapter that shows a friend list with alphabetic section headers, built from lists the caller
 * supplies. getView inflates a row or reuses one through a ViewHolder. It then asks the
 * SectionIndexer methods which section the row falls in and where that section starts, and shows
 * the header only on that starting row. Sections are worked out arithmetically from the row
 * position rather than from the friend data.
 */
package cn.alvato.friend.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.alvato.carbox.R;
import cn.alvato.friend.common.FriendsResult;

import java.util.ArrayList;
import java.util.List;

 public class FriendListAdpater extends BaseAdapter implements
SectionIndexer {
 private List<FriendsResult> mMyFriendsResults = new ArrayList<FriendsResult>();
 private List<String> mMyFriendsFirstName = new ArrayList<String>();
 private List<Integer> mMyFriendsPosition = new ArrayList<Integer>();
 private int index = -1;
 private List<FriendsResult> mMyFriendsGroupByFirstName = new ArrayList<FriendsResult>();
private Context context;


/**
 * Keeps the caller's list references directly, replacing the field initializers. firstName is
 * indexed by section number whenever a header is shown.
 */
public FriendListAdpater(Context _context, List<FriendsResult> friend,
   List<String> firstName, List<Integer> position) {
     this.context = _context;
     mMyFriendsResults = friend;
     mMyFriendsFirstName = firstName;
      mMyFriendsPosition = position;
 }

 public int getCount() {
  return mMyFriendsResults.size();
 }

 public Object getItem(int position) {

  return null;
 }

 public long getItemId(int position) {

  return 0;
 }

 public View getView(int position, View convertView, ViewGroup parent) {
  ViewHolder holder;
  // A fresh row is inflated once and its child views are cached in the tag, so recycled rows skip
  // findViewById.
  if (convertView == null) {
   convertView = LayoutInflater.from(context).inflate(R.layout.friends_item, null);
   holder = new ViewHolder();
   holder.alpha = (TextView) convertView
     .findViewById(R.id.friends_item_alpha);
   holder.alpha_line=(ImageView) convertView.findViewById(R.id.friends_item_alpha_line);
   holder.name = (TextView) convertView
     .findViewById(R.id.friends_item_name);
   holder.arrow = (ImageView) convertView
     .findViewById(R.id.friends_item_arrow);
   holder.uid = (TextView) convertView
     .findViewById(R.id.friends_item_uid);
   holder.face = (ImageView) convertView.findViewById(R.id.loctionpic);
   convertView.setTag(holder);
  } else {
   holder = (ViewHolder) convertView.getTag();
  }

  int section = getSectionForPosition(position);
  FriendsResult mMyFriends = mMyFriendsResults.get(position);
  // The header and its divider show only on the row whose position equals the start of its
  // section. Other rows set them GONE explicitly, since a recycled view may still be showing a
  // header.
  if (getPositionForSection(section) == position) {
   holder.alpha.setVisibility(View.VISIBLE);
   holder.alpha_line.setVisibility(View.VISIBLE);
   holder.alpha.setText(mMyFriendsFirstName.get(section));
  } else {
   holder.alpha.setVisibility(View.GONE);
   holder.alpha_line.setVisibility(View.GONE);
  }
  holder.name.setText(mMyFriends.getName());
  holder.uid.setText("(ID:" + mMyFriends.getUid() + ")");
  holder.arrow.setVisibility(View.GONE);
  ImageView display = holder.face;
  return convertView;
 }


 public Object[] getSections() {
  String[] xx = { "a", "b", "c" };
  return xx;
 }

 /**
  * Returns the first row of the section, the section number itself, or getCount() when no such
  * row exists: with 10 rows, section 2 gives 2 and section 12 gives 10.
  */
 public int getPositionForSection(int section) {
  int position = getCount();
  if (section < position) {
   position = section;
  }
  return position;
 }

 public int getSectionForPosition(int position) {
  // Cycles through sections 0, 1 and 2; for example, position 7 gives section 1.
  int seciton = position % 3;
  return seciton;
 }

 /**
  * Holds a row's child views so each inflated row is looked up only once.
  */
 class ViewHolder {
  TextView alpha;
  TextView name;
  TextView uid;
  ImageView arrow;
  ImageView face;
  ImageView alpha_line;
 }
}
