/*
 * Fills each list row from one GoodsCarInfo. The layout is inflated only when no row is offered
 * for reuse, and the row's views are cached in a ViewHolder kept as its tag.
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
import cn.alvato.carbox.data.GoodsCarInfo;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Row of the used-car list: picture, name, mileage, date of registration and price.
 */
public class GoodsCarAdapter extends ArrayAdapter<GoodsCarInfo> {

	private int mLayout;
	private Context mContext;

	public GoodsCarAdapter(Context context, int resource, List<GoodsCarInfo> objects) {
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
			// Here the pricepre view holds the registration date and gets no strike-through,
			// unlike in GoodsAdapter.
			holder.pricepre = (TextView) convertView.findViewById(R.id.pricepre);
			holder.price = (TextView) convertView.findViewById(R.id.price);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		GoodsCarInfo info = getItem(position);
		holder.title.setText(info.getCarName());
		// A mileage of "35000" shows as 行驶里程: 35000公里, and a null mileage shows as the word null
		// in the same place.
		holder.subtitle.setText("行驶里程: " + info.getMileage() + "公里");
		holder.pricepre.setText("上牌时间: " + info.getBuyTime());
		holder.price.setText("￥" + info.getPrice() + "万");
		// The placeholder goes in first so a recycled row does not show the previous car's picture
		// while ImageLoader fetches the new one.
		holder.pic.setImageResource(R.drawable.goods_pic_bg);
		ImageLoader.getInstance().displayImage(info.getCarImage(), holder.pic);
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
