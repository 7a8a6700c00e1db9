/*
 * Shows diagnostic fault codes in an expandable list with one group per JSON array of codes. On
 * start, the "data" intent extra is parsed as a single array. The menu button replaces it with
 * every record stored in the local database for the current user, one group each. Both paths build
 * an array of {title, data} objects and pass it to initListView(JSONArray), which installs an
 * adapter reading straight from that array and expands every group.
 */
package cn.alvato.carbox.ui.car;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.alvato.carbox.R;
import cn.alvato.carbox.ui.BaseSwipeBackActivity;
import cn.alvato.carbox.ui.car.scan.data.DBPcodeInfo;
import cn.alvato.user.UserManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 展示diangucode,报警信息
 *
 */
public class PcodeDetailActivity extends BaseSwipeBackActivity implements View.OnClickListener{

	String PcodeList;
	ExpandableListView expandListView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pcode_detail);
		// This extra is expected to hold a JSON array of code objects with pcode, codeTitle,
		// description and date in milliseconds.
		PcodeList = getIntent().getStringExtra("data");
		initListView(PcodeList);
	}
	
	private void initListView(String pcodeList) {
		if (!TextUtils.isEmpty(pcodeList)) {
			((TextView)findViewById(R.id.name)).setText("故障详情");
		}
		
		// A missing or empty extra shows a toast and installs no adapter.
		if (TextUtils.isEmpty(pcodeList)) {
			
			Toast.makeText(getBaseContext(), "没有故障", Toast.LENGTH_SHORT).show();
			
		} else {
			
			
			// On a parse failure the group is never added, so the list is shown with no groups.
			JSONArray groupListDate = new JSONArray();
			try {
				JSONArray childListData = new JSONArray(pcodeList);
				JSONObject groupone = new JSONObject();
				groupone.put("data",childListData);
				// The group title comes from the first code's date; with an empty array it falls
				// back to the current month.
				Calendar calender = Calendar.getInstance();
				if (childListData!=null && childListData.length()>0) {
					calender.setTime(new Date(childListData.getJSONObject(0).optLong("date")));
				}
				// Calendar months count from zero, so 1 is added and there is no padding: month
				// index 2 gives a title ending in -3.
				groupone.put("title",calender.get(Calendar.YEAR) +"-"+(calender.get(Calendar.MONTH)+1));
				groupListDate.put(groupone);
			} catch (Exception e) {
				showErr(e.getMessage());
				e.printStackTrace();
			}
			// Calls the JSONArray overload, not this String method.
			initListView(groupListDate);
		}
	}
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void initListView(final JSONArray groupListDate) {
		// One Calendar is reused across child views, and each call sets it again from that child's
		// date before reading it.
		final Calendar calender = Calendar.getInstance();
		expandListView = ((ExpandableListView)findViewById(R.id.expandableListView1));
		expandListView.setAdapter(new BaseExpandableListAdapter() {
			// Every group and child view is inflated fresh on each call.
			LayoutInflater mLayoutInflater = getLayoutInflater();
			
			// The code type from ScanActivity.getCodeTypeI indexes this five-entry icon array.
			int[] logos = new int[] { R.drawable.pcode_dongli, R.drawable.pcode_cheshen,
					R.drawable.pcode_dipan, R.drawable.pcode_tongxu, R.drawable.pcode_hongdian};
			@Override
			public int getGroupCount() {
				return groupListDate.length();
			}

			@Override
			public Object getGroup(int groupPosition) {
				return groupListDate.optJSONObject(groupPosition).optString("title");
			}

			@Override
			public long getGroupId(int groupPosition) {
				return groupPosition;
			}

			@Override
			public int getChildrenCount(int groupPosition) {
				// The child count is the length of the group's "data" array.
				return groupListDate.optJSONObject(groupPosition).optJSONArray("data").length();
			}

			@Override
			public Object getChild(int groupPosition, int childPosition) {
				return groupListDate.optJSONObject(groupPosition).optJSONArray("data").opt(childPosition);
			}

			@Override
			public long getChildId(int groupPosition, int childPosition) {
				return childPosition;
			}

			@Override
			public boolean hasStableIds() {
				return true;
			}

			@Override
			public View getGroupView(int groupPosition, boolean isExpanded,
					View convertView, ViewGroup parent) {
				View view = mLayoutInflater.inflate(R.layout.item_expandlist_pcode_group, null);
				((TextView)view.findViewById(R.id.title)).setText(getGroup(groupPosition).toString());
				return view;
			}

			@Override
			public View getChildView(int groupPosition, int childPosition,
					boolean isLastChild, View convertView, ViewGroup parent) {
				View view = mLayoutInflater.inflate(R.layout.item_expandlist_pcode_child, null);
				JSONObject jo = (JSONObject) getChild(groupPosition, childPosition);
				((TextView)view.findViewById(R.id.textView1)).setText("故障码: "+jo.optString("pcode"));
				((TextView)view.findViewById(R.id.textView2)).setText("故障描述:"+jo.optString("codeTitle")+"\n\t\t"+jo.optString("description"));
				// Only the day of the month is shown in each row, padded to two digits; the group
				// title already gives year and month.
				calender.setTimeInMillis(jo.optLong("date"));
				((TextView)view.findViewById(R.id.title_sub)).setText(String.format("%02d", calender.get(Calendar.DAY_OF_MONTH))+"日");
				int type = ScanActivity.getCodeTypeI(jo.optString("pcode"));
				ImageView iv = (ImageView) view.findViewById(R.id.imageView1);
				
				iv.setImageDrawable(getResources().getDrawable(logos[type]));
				return view;
			}

			@Override
			public boolean isChildSelectable(int groupPosition, int childPosition) {
				return true;
			}
		});
		
		// Every group is expanded at once, so all codes are visible without tapping.
		for (int i = 0; i < groupListDate.length(); i++) {
			// The animated expandGroup overload is used only from API 14.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				expandListView.expandGroup(i, true);
			} else {
				expandListView.expandGroup(i);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// Loads the current user's stored fault history, with quotes doubled for the SQL where
		// clause, and turns each stored path array into one group.
		case R.id.menu: {
			((TextView)findViewById(R.id.name)).setText("故障历史");
			((TextView) findViewById(R.id.name)).startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_in_from_top));
			FinalDb db = FinalDb.create(this, "carbox.db");
			List<DBPcodeInfo> history = db.findAllByWhere(DBPcodeInfo.class, "username='" + String.valueOf(UserManager.getInstance().GetUserName4Push()).replace("'", "''") + "'");
			final JSONArray groupListDate = new JSONArray();
			for (DBPcodeInfo dbPcodeInfo : history) {
				System.out.println(dbPcodeInfo.getPath());
				
				try {
					JSONArray childListData = new JSONArray(dbPcodeInfo.getPath());
					JSONObject groupone = new JSONObject();
					groupone.put("data",childListData);
					Calendar calender = Calendar.getInstance();
					if (childListData!=null && childListData.length()>0) {
						calender.setTime(new Date(childListData.getJSONObject(0).optLong("date")));
					}
					groupone.put("title",calender.get(Calendar.YEAR) +"-"+(calender.get(Calendar.MONTH)+1));
					groupListDate.put(groupone);
				} catch (Exception e) {
					// A stored record that fails to parse is reported and skipped, and the loop
					// goes on with the rest.
					showErr(e.getMessage());
					e.printStackTrace();
				}
			}
			// Replaces the adapter, so the history list takes the place of the codes from the
			// intent.
			initListView(groupListDate);
		
			break;
		}
		default:
			break;
		}
	}

}
