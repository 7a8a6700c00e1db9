/*
 * Shows each item of a news list as a row with picture, title and creation time. getView inflates
 * a row only when no recycled view is given, and keeps its three child views in a ViewHolder
 * stored as the view's tag. Every item in the list must be a NewsInfo, because getView casts each
 * item to that type.
 */
package cn.alvato.carbox.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.NewsInfo;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Lists the 4S shop news: picture, title and time.
 */
public class NewsAdapter extends ArrayAdapter {

	private int mLayout;
	private Context mContext;

	public NewsAdapter(Context context, int resource, int textViewResourceId, List objects) {
		super(context, resource, textViewResourceId, objects);
		// Rows are inflated from the third constructor argument, not the resource argument.
		mLayout = textViewResourceId;
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(mLayout, null);
			holder = new ViewHolder();
			holder.pic = (ImageView) convertView.findViewById(R.id.news_pic);
			holder.title = (TextView) convertView.findViewById(R.id.news_title);
			holder.time = (TextView) convertView.findViewById(R.id.news_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The title and time are set again on every call, so a recycled row never keeps the
		// previous item's text.
		NewsInfo info = (NewsInfo) getItem(position);
		holder.title.setText(info.getTitle());
		holder.time.setText(info.getCreateTime());
		// The default picture goes in before the async load starts, so a recycled row does not
		// show the previous item's image while the new one downloads.
		holder.pic.setImageResource(R.drawable.news_def);
		ImageLoader.getInstance().displayImage(info.getImage(), holder.pic);
		return convertView;
	}

	class ViewHolder {
		ImageView pic;
		TextView title;
		TextView time;
	}
}
