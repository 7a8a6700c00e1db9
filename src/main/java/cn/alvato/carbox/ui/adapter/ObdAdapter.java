/*
 * Fills rows that show one reading each: a title, a value with its unit, and a range. Values are
 * coloured by an error flag. Rows come from the list given to the constructor, read by position,
 * and views are reused through a holder cached in each row's tag.
 */
package cn.alvato.carbox.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.ObdInfo;

import java.util.List;

public class ObdAdapter extends ArrayAdapter {

    private int mLayout;
    private Context mContext;
    private List<ObdInfo> mList;

    /**
     * The row layout inflated in getView is textViewResourceId, not resource. The list reference
     * is kept as passed, so later changes the caller makes to it show on the next redraw.
     */
    public ObdAdapter(Context context, int resource, int textViewResourceId, List objects) {
        super(context, resource, textViewResourceId, objects);
        mLayout = textViewResourceId;
        mContext = context;
        mList = objects;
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
        ViewHolder holder = null;
        if (convertView == null) {
            // The three text views are looked up once per inflated row and cached in the tag for
            // reuse.
            convertView = LayoutInflater.from(mContext).inflate(mLayout, null);
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.value = (TextView) convertView.findViewById(R.id.value);
            holder.range = (TextView) convertView.findViewById(R.id.range);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ObdInfo info = mList.get(position);
        Html.fromHtml(info.getTitle() + ":<font color=\"" + "#257fc6" + "\">" + info.getValue() + info.getUnit() + "</font>");
        holder.title.setText(info.getTitle());
        // Normal readings get a light blue value and error readings get orange. Both colours are
        // set on every call, so a recycled row never keeps the previous colour.
        if(!info.isError()) {
            holder.value.setTextColor(0xff70c0ec);
        } else {
            holder.value.setTextColor(0xfffdaa00);
        }
        // The value and the unit are joined with a single space.
        holder.value.setText(info.getValue() + " " + info.getUnit());
        Html.fromHtml("<font color=\"" + "#969696" + "\">" + info.getRange() + "</font>");
        holder.range.setText(info.getRange());

        int[] colors = new int[] {0xffffffff, Color.rgb(0xdb, 0xee, 0xf4)};

        return convertView;
    }

    class ViewHolder {
        TextView title;
        TextView value;
        TextView range;
    }

}
