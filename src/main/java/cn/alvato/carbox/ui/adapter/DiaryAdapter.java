/*
 * Lists driving-statistics records for either days or months, each keyed by a label string in one
 * of two maps. Calling one of the two setters picks the mode and its map; count, item lookup and
 * row building then all read the map for the current mode. Each position is turned into a key by
 * walking the keys in sorted order, so rows appear in ascending string order of their labels
 * whatever order the map keeps. Each row shows the label, then a freshly built stack of
 * title/value pairs, or a single no-data message when the record is null or, in month mode, not
 * flagged.
 */
package cn.alvato.carbox.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.DiaryInfo;
import cn.alvato.carbox.data.DiaryMonth;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class DiaryAdapter extends ArrayAdapter {
    private int mLayout;
    private Context mContext;
    private HashMap<String, DiaryInfo> mMapDay;
    private HashMap<String, DiaryMonth> mMapMonth;
    /**
     * Chooses which map every other method reads. It starts in day mode, so setDayList must be
     * called before the list first asks for a count, while mMapDay is still null.
     */
    private boolean misDay = true;

    public DiaryAdapter(Context context, int resource) {
        super(context, resource);
        mLayout = resource;
        mContext = context;
    }

    /**
     * Switches to month mode. No change notification is sent from here, so the caller decides when
     * the list redraws with the new map.
     */
    public void setMonthList(HashMap<String, DiaryMonth> mapmonth) {
        misDay = false;
        mMapMonth = mapmonth;
    }

    public void setDayList(HashMap<String, DiaryInfo> mapday) {
        mMapDay = mapday;
        misDay = true;
    }

    @Override
    public int getCount() {
        // The count comes from the map of the current mode only; the other map is ignored even if
        // it is set.
        return misDay ? mMapDay.size() : mMapMonth.size();
    }

    // Returns the key at the given position in sorted key order
    private String getKey(int position) {
        // The position must lie in [0, getCount()), or the iterator runs out and throws
        // NoSuchElementException.
        Set<String> keys;
        if (misDay) {
            keys = mMapDay.keySet();
        } else {
            keys = mMapMonth.keySet();
        }

        // Keys are copied into a TreeSet on every call, so each lookup sorts all keys. The order
        // is String order, not numeric: keys {"9","10","11"} sort to "10","11","9", so position 2
        // gives "9".
        TreeSet<String> treekeys = new TreeSet<String>();
        treekeys.addAll(keys);
        Iterator<String> iter = treekeys.iterator();
        for (int i = 0; i < position; i++) {
            iter.next();
        }
        String key = iter.next();
        return key;
    }

    @Override
    public Object getItem(int position) {
        // May return null when the key maps to a null value; getView checks for that case.
        return misDay ? mMapDay.get(getKey(position)) : mMapMonth.get(getKey(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private void addViewNodata(LinearLayout parent) {
        RelativeLayout relayout = new RelativeLayout(mContext);
        LayoutParams rltitle = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rltitle.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        TextView title = new TextView(mContext);
        title.setTextColor(mContext.getResources().getColor(R.color.white));
        // The no-data message names a day or a month to match the current mode.
        if (misDay) {
            title.setText("该日没有行车数据");
        } else {
            title.setText("该月没有行车数据");
        }
        title.setTextSize(16);
        relayout.addView(title, rltitle);

        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rl.setMargins(0, 0, 0, 0);
        parent.addView(relayout, rl);
    }

    private void addView(LinearLayout parent, String tileData, String valueData) {

        RelativeLayout relayout = new RelativeLayout(mContext);
        LayoutParams rltitle = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rltitle.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        TextView title = new TextView(mContext);
        title.setText(tileData + ":  ");
        title.setTextColor(mContext.getResources().getColor(R.color.white));
        title.setTextSize(14);
        // Id 1 lets the value view be placed RIGHT_OF the title. Each pair gets its own
        // RelativeLayout, so reusing the same id on every row does not clash.
        title.setId(1);
        relayout.addView(title, rltitle);

        LayoutParams rlvalue = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlvalue.addRule(RelativeLayout.RIGHT_OF, 1);
        TextView value = new TextView(mContext);
        value.setText(valueData);
        value.setTextColor(mContext.getResources().getColor(R.color.white));
        value.setTextSize(16);
        relayout.addView(value, rlvalue);

        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rl.setMargins(0, 0, 0, 0);
        parent.addView(relayout, rl);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Row views are inflated once and reused. The holder caches the label view and the
        // container so later calls skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(mLayout, null);
            holder = new ViewHolder();
            convertView.setTag(holder);

            holder.day = (TextView) convertView.findViewById(R.id.day);
            holder.datagroup = (LinearLayout) convertView.findViewById(R.id.datagroup);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }
        // A recycled row still holds the pairs from its previous position, so they are cleared
        // first; without this, new pairs would be appended below the old ones.
        holder.datagroup.removeAllViews();
        String key = getKey(position);
        if (misDay) {
            DiaryInfo info = (DiaryInfo) getItem(position);
            holder.day.setText(key);
            if(info != null) {
                addView(holder.datagroup, "行驶里程", info.getMile() + " km");
                addView(holder.datagroup, "晚上行驶里程", info.getMileNight() + " km");
                // Durations arrive as strings holding hours and are shown as hours and minutes
                // through getTime.
                addView(holder.datagroup, "行驶时间", getTime(info.getDriveTime()));
                addView(holder.datagroup, "晚上行驶时间", getTime(info.getDriveTimeNight()));
                addView(holder.datagroup, "平均油耗", info.getFule() + " 升/百公里");
                addView(holder.datagroup, "平均速度", info.getTvspeed() + " km/h");
                addView(holder.datagroup, "最高速度", info.getHighestSpeed() + " km/h");
                addView(holder.datagroup, "超速行驶时间", getTime(info.getSpeedU120()));
                addView(holder.datagroup, "急加速次数", info.getAcceleration() + " 次");
                addView(holder.datagroup, "急减速次数", info.getBrakes() + " 次");
                addView(holder.datagroup, "疲劳驾驶次数", info.getFatigueDriving() + " 次");
                // Only day rows add the collection-time entry; month rows stop at the fatigue
                // count.
                addView(holder.datagroup, "采集时间", info.getLastDate());
            } else {
                addViewNodata(holder.datagroup);
            }
        } else {
            DiaryMonth info = (DiaryMonth) getItem(position);
            holder.day.setText(key);
            // A month record needs both a non-null value and isFlag() true, or it shows the
            // no-data message.
            if(info != null && info.isFlag()) {
                addView(holder.datagroup, "行驶里程", info.getMile() + " km");
                addView(holder.datagroup, "晚上行驶里程", info.getMileNight() + " km");
                addView(holder.datagroup, "行驶时间", getTime(info.getDriveTime()));
                addView(holder.datagroup, "晚上行驶时间", getTime(info.getDriveTimeNight()));
                addView(holder.datagroup, "平均油耗", info.getFule() + " 升/百公里");
                addView(holder.datagroup, "平均速度", info.getTvspeed() + " km/h");
                addView(holder.datagroup, "最高速度", info.getHighestSpeed() + " km/h");
                // In month mode the overspeed time is shown as the raw number with an hour unit
                // rather than going through getTime.
                addView(holder.datagroup, "超速行驶时间", info.getSpeedU120() + " 小时");
                addView(holder.datagroup, "急加速次数", info.getAcceleration() + " 次");
                addView(holder.datagroup, "急减速次数", info.getBrakes() + " 次");
                addView(holder.datagroup, "疲劳驾驶次数", info.getFatigueDriving() + " 次");
            } else {
                addViewNodata(holder.datagroup);
            }
        }
        return convertView;
    }

    // Formats a duration given in hours as hours and minutes
    private String getTime(String time_str) {
        String time_s;
        // A non-numeric string throws NumberFormatException, and a null string throws
        // NullPointerException.
        double time = Double.parseDouble(time_str);
        if (time < 1) {
            // Below one hour the minutes are truncated: "0.999" gives 59.94, shown as 59 minutes.
            time_s = (int) (time * 60) + "分钟";
        } else {
            // Total minutes are rounded once, then split into hours and minutes by long division.
            // "1.5" gives 90, shown as 1 hour 30 minutes; "2.999" gives 179.94, which rounds to
            // 180 and shows as 3 hours 0 minutes.
            time_s = Math.round(time * 60) / 60 + "小时" + Math.round(time * 60) % 60 + "分钟";
        }
        return time_s;
    }

    class ViewHolder {
        TextView day;
        LinearLayout datagroup;
    }

}
