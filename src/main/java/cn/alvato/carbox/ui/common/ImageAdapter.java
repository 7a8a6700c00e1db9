/*
 * Adapter for grid menus built from a list of MainButtons. Each cell shows the button's icon and
 * title, and shows num as a badge only when it is above 0. getView reuses recycled cells through a
 * ViewHolder tag. Item ids are simply positions, and the list is read directly without copying, so
 * changes to it appear on the next redraw.
 */
package cn.alvato.carbox.ui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.alvato.carbox.R;

import java.util.List;

/**
 * Grid menu adapter: each cell shows the button's icon and title, and its num as a badge when
 * it is above 0.
 */
public class ImageAdapter extends BaseAdapter {
	private Context mContext;
	private List<MainButtons> mList;

	public ImageAdapter(Context context, List<MainButtons> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.carfragment_item, null);
			holder = new ViewHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.MainActivityImage);
			holder.title = (TextView) convertView.findViewById(R.id.MainActivityText);
			holder.num = (TextView) convertView.findViewById(R.id.msgNum);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MainButtons button = mList.get(position);
		holder.img.setImageResource(button.getRes());
		holder.title.setText(button.getTitle());
		// The badge is hidden explicitly when num is 0 or less. Otherwise a recycled cell would
		// keep the badge of the item it showed before.
		if (button.getNum() > 0) {
			holder.num.setText(String.valueOf(button.getNum()));
			holder.num.setVisibility(View.VISIBLE);
		} else {
			holder.num.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ViewHolder {
		ImageView img;
		TextView title;
		TextView num;
	}
}
