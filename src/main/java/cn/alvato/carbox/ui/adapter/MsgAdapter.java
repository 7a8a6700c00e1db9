package cn.alvato.carbox.ui.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.MainMsgInfo;
import cn.alvato.carbox.data.SharedAdapter;
import cn.alvato.carbox.util.FaceDownAsynaTask;
import cn.alvato.carbox.util.TimeRender;

import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * Lists message threads; the adapter shares the caller's list and mutates it directly when a row
 * is deleted.
 */
public class MsgAdapter extends ArrayAdapter {

    private int mLayout;
    private Context mContext;
    private List<MainMsgInfo> mList;

    public MsgAdapter(Context context, int resource, int textViewResourceId, List objects) {
        super(context, resource, textViewResourceId, objects);
        // Rows are inflated from the third constructor argument, not the resource argument.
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

    private OnClickListener onBackGroundOnclick = new OnClickListener() {

        @Override
        public void onClick( View v) {
            // Acts only when the clicked view carries a MainMsgInfo tag; any other tag is ignored.
            if (v.getTag() instanceof MainMsgInfo) {
                MainMsgInfo info = (MainMsgInfo) v.getTag();
                ContentValues cValues = new ContentValues();
                cValues.put("msgDelFlag", "1");
                mList.remove(info);
                // Deletion is soft: the row is flagged in the database and dropped from the
                // in-memory list.
                FinalDb.create(mContext).update((Object)info, "id=" + info.getId(), (ContentValues)cValues);
                notifyDataSetChanged();

            }
        }
    };

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        getItemViewType(position);
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(mLayout, null);
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
            holder.unread= (TextView) convertView.findViewById(R.id.unreadNum);

            holder.face = (ImageView) convertView.findViewById(R.id.loctionpic);
            // Starts at 0; a face tag of 1 suppresses the avatar lookup for this row.
            holder.face.setTag(0);
            holder.lastTime = (TextView) convertView.findViewById(R.id.lastTime);
            holder.rowpad= (ImageView) convertView.findViewById(R.id.row_pad);
            holder.example_row_b_action_3= (View) convertView.findViewById(R.id.example_row_b_action_3);
            holder.onItemRL = (View) convertView.findViewById(R.id.rl);
            holder.onItemClickIV = (View) convertView.findViewById(R.id.mainLayout);
            holder.back = convertView.findViewById(R.id.back);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Swallows clicks on the back view
        holder.back.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    }
                });
        if (holder.example_row_b_action_3!=null){
            // Captures the position when the view is bound, so the list must not change between
            // binding and the click.
            holder.example_row_b_action_3.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainMsgInfo info = mList.get(position);
                    try {
                        v.startAnimation(AnimationUtils.loadAnimation((Context) mContext, R.anim.push_left_out));
                        // The item is removed whether or not loading the animation throws, so the
                        // list update never depends on the animation.
                        mList.remove(info);
                    } catch (Exception e) {
                        mList.remove(info);
                    }
                    ContentValues cValues = new ContentValues();
                    cValues.put("msgDelFlag", "1");
                    // Writes to the "carbox.db" database explicitly, while the background handler
                    // uses FinalDb's default database.
                    FinalDb.create((Context) mContext, "carbox.db").update((Object)info, "id=" + info.getId(), (ContentValues)cValues);
                    notifyDataSetChanged();
                }
            });
        }

        holder.onItemRL.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick( View v) {
                // Row clicks are forwarded only when the hosting context implements
                // OnItemClickListener; the parent argument is passed as null.
                if (mContext instanceof AdapterView.OnItemClickListener) {
                    ((AdapterView.OnItemClickListener) mContext).onItemClick(null, v, position, 0);
                } else {
                    Log.i("MsgAdapter", "mContext not instanceof OnItemClickListener");
                }
            }
        });
        holder.onItemClickIV.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mContext instanceof AdapterView.OnItemClickListener) {
                    ((AdapterView.OnItemClickListener) mContext).onItemClick(null, v, position, 0);
                } else {
                    Log.i("MsgAdapter", "mContext not instanceof OnItemClickListener");
                }
            }
        });

        holder.title.setTextColor(Color.BLACK);

        int faceResource = 0;
        int rowpadResource = R.drawable.msg_pad;
        String titleStr = "";
        // A message type that is not numeric throws NumberFormatException; unknown numeric types
        // get an empty title and no icon.
        switch (Integer.parseInt(mList.get(position).getMsgType())) {
            case 1000:{
                titleStr = "新建预约";
                faceResource = R.drawable.icon_new_order;
                rowpadResource = R.drawable.msg_pad_add;
                break;
            }
            case 1001:{
                faceResource = R.drawable.icon_new_complain;
                titleStr = "新建投诉";
                rowpadResource = R.drawable.msg_pad_add;
                break;
            }
            case 0:{
                // For type 0 the title is the shop nickname, which stays empty if no shop info is
                // stored.
                if(SharedAdapter.getInstance(mContext).getShopInfo(mContext) != null) {
                    titleStr = SharedAdapter.getInstance(mContext).getShopInfo(mContext).getShopNickName();
                }
                break;
            }
            case 3:{
                faceResource = R.drawable.ic_survey;
                titleStr = "调查活动";
                break;
            }
            case 2:{
                faceResource = R.drawable.ic_fix;
                titleStr = "服务预约";
                break;
            }
            case 1:{
                faceResource = R.drawable.ic_com;
                titleStr = "投诉";
                break;
            }
        }

        holder.title.setText(titleStr);
        holder.rowpad.setImageResource(rowpadResource);
        MainMsgInfo info=mList.get(position);
        // The unread count must be a numeric string; zero or negative hides the badge.
        int unreadNum=Integer.parseInt(mList.get(position).getMsgUnreadCount());
        if (unreadNum >0) {
            holder.unread.setText(unreadNum+"");
            holder.unread.setVisibility(View.VISIBLE);
        } else {
            holder.unread.setText(unreadNum + "");
            holder.unread.setVisibility(View.GONE);

        }
        holder.lastTime.setText(TimeRender.getShortDate(mList.get(position).getMsgTime()));
        holder.subtitle.setText(mList.get(position).getTitle());

        // Types without a fixed icon fall back to a cached avatar looked up by the message title.
        if(faceResource != 0) {
            holder.face.setImageResource(faceResource);
        } else {
            if((Integer)holder.face.getTag() != 1) {
                String uid = mList.get(position).getTitle();
                if (FaceDownAsynaTask.mMap.containsKey(uid)) {
                    HashMap<String, Object> result = (HashMap<String, Object>) FaceDownAsynaTask.mMap.get(uid);
                    if (result != null) {
                        if (result.get("face") != null) {
                            holder.face.setImageBitmap((Bitmap) result.get("face"));
                        }

                        // The cached result is expected to contain a non-null name whenever it is
                        // present, since name.length() is called unchecked.
                        String name = ((String) result.get("name"));
                        if (name.length() > 0) {
                            holder.title.setText(name);
                        }
                    }
                } else {
                    // Shown while no avatar entry is cached for this title.
                    holder.face.setImageResource(R.drawable.icon_4s);
                }
            }
        }

        return convertView;
    }

    class ViewHolder {
        TextView title;
        TextView subtitle;
        View example_row_b_action_3;
        TextView unread;
        ImageView face;
        TextView lastTime;
        View back;
        ImageView rowpad;
        View onItemClickIV;
        View onItemRL;

    }

}
