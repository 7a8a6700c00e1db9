/*
 * Fills each list row from one GoodsInfo. The layout is inflated only when no row is offered for
 * reuse, and the row's views are cached in a ViewHolder stored as its tag, so recycled rows skip
 * the lookups.
 */
package cn.alvato.carbox.ui.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.GoodsInfo;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Row of the goods list: picture, title, subtitle, former price (struck through) and price.
 */
public class GoodsAdapter extends ArrayAdapter<GoodsInfo> {

	private int mLayout;
	private Context mContext;

	public GoodsAdapter(Context context, int resource, List<GoodsInfo> objects) {
		super(context, resource, objects);
		mLayout = resource;
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			// Inflated with a null parent, so the layout params declared on the row's root element
			// are dropped.
			convertView = LayoutInflater.from(mContext).inflate(mLayout, null);
			holder = new ViewHolder();
			holder.pic = (ImageView) convertView.findViewById(R.id.pic);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
			holder.pricepre = (TextView) convertView.findViewById(R.id.pricepre);
			// The strike-through is applied once, when the row is created; recycled rows keep the
			// flag, so it holds for every position.
			holder.pricepre.setPaintFlags(holder.pricepre.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			holder.price = (TextView) convertView.findViewById(R.id.price);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		GoodsInfo info = getItem(position);
		holder.title.setText(info.getProductName());
		holder.subtitle.setText(info.getDescription());
		// Prices are shown as stored with a "￥" prefix, so a null price shows as ￥null.
		holder.pricepre.setText("￥" + info.getOldPrice());
		holder.price.setText("￥" + info.getPrice());
		// The placeholder goes in first so a recycled row does not show the previous item's
		// picture while ImageLoader fetches the new one.
		holder.pic.setImageResource(R.drawable.goods_pic_bg);
		ImageLoader.getInstance().displayImage(info.getProductImage(), holder.pic);
		return convertView;
	}

	class ViewHolder {
		ImageView pic;
		TextView title;
		TextView subtitle;
		TextView pricepre;
		TextView price;
	}
}
