/*
 * Lets the user pick friends, and optionally themselves, from a list grouped by first letter, then
 * hands the picks back to the caller. The friend data comes from shared fields on the App object:
 * a flat result list, groups keyed by letter, the ordered letters, each group's start position and
 * a letter-to-position map. Row taps, row checkboxes, the select-all and clear buttons and the
 * self row all edit one selection list, m_listSelected. MyAdapter keeps a per-row check flag that
 * decides what is drawn. A side letter bar scrolls the list and flashes the letter in a floating
 * window, which onCreate adds and onDestroy removes.
 */
package cn.alvato.friend.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import cn.alvato.carbox.R;
import cn.alvato.carbox.ui.BaseSwipeBackActivity;
import cn.alvato.friend.common.App;
import cn.alvato.friend.common.DateListView;
import cn.alvato.friend.common.FriendInfo;
import cn.alvato.friend.common.FriendsResult;
import cn.alvato.friend.common.ImageLoaders;
import cn.alvato.friend.common.NetWorkUtil;
import cn.alvato.friend.common.PredicateLayout;
import cn.alvato.friend.common.TextUtil;
import cn.alvato.friend.data.UserManger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PYFriendsSelectActivity extends BaseSwipeBackActivity implements OnClickListener
{
	/**
	 * Intent extra key under which done() returns the selected friends as a parcelable list.
	 */
	public static final String BUNDLE_DATA_SEL_LIST = "Bundle-data-selectedlist";
	
	private ListView m_lv = null;
	
	private TextView title,m_uid,m_name;
	TextView m_letterIndexPromptView;
	
	EditText m_friends;
	
	private ImageView m_face;
	
	private TextView	overlay;
	
	// 浮动字母显示窗体
	private WindowManager windowManager;
	private App			app;
	
	
	private Button	m_back,m_back_s;
	private ImageButton m_ok;
	
	private CheckBox m_check;
	
	//已选好友列表
	private PredicateLayout fri_layout_n;
	
    private RelativeLayout me;
	
	//选中的集合
	ArrayList<FriendInfo> m_listSelected = new ArrayList<FriendInfo>();
	
	//已选中的数据集合
	private HashMap<Integer,FriendInfo> m_hasFriend;
	
	private OverlayThread		overlayThread;
	
	private LinearLayout 		datalist;
	
	private GridView 			re_editor;
	
	
	private Adapter ad;
	private MyAdapter maAdapter;
	
	private ArrayList<String> list = new ArrayList<String>();
	private TextUtil mTextUtil = new TextUtil();
	/**
	 * Names of friends checked through a row checkbox, which addView turns into removable labels;
	 * being a set, two friends with the same name share one entry.
	 */
	private Set<String> set_name = new HashSet<String>();

	/**
	 * Only used to post the delayed overlay-hiding runnable; handleMessage is empty because no
	 * messages are sent to it.
	 */
	private Handler m_handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
		}
	};

	/**
	 * Cancels, so the caller receives no selection.
	 */
	private void back()
	{
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Returns the selection with RESULT_OK only when it is non-empty; an empty selection keeps the
	 * screen open and shows a toast asking for at least one pick.
	 */
	private void done(){
		if(m_listSelected.size() > 0){
			Intent in = new Intent();
			in.putParcelableArrayListExtra(BUNDLE_DATA_SEL_LIST, m_listSelected);
			setResult(RESULT_OK,in);
			finish();
		}else{
			Toast.makeText(this, "至少选择一个", Toast.LENGTH_LONG).show();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Must precede setContentView, since Android requires window features to be requested
		// before the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_select);	
		// Runs before the adapter is attached because it looks up m_lv and datalist, which are
		// used below.
		setupViews();
		String[] b;
		b = new String[]{"#","A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
		// app must be assigned before MyAdapter is built, because its constructor sizes the check
		// flags from app.mMyFriendsResults.
		app = (App)getApplication();
		
		maAdapter = new MyAdapter(this); 
		m_lv.setAdapter(maAdapter);
		title = (TextView) findViewById(R.id.title);
		// The letter bar gets "#" plus A to Z; touching a letter calls LetterListViewListener.
		DateListView dl = new DateListView(PYFriendsSelectActivity.this,b,18);
		datalist.addView(dl);
		dl.setOnTouchingLetterChangedListener(new LetterListViewListener());
		initOverlay();
		
		// One runnable instance is reused for every hide, so removeCallbacks can cancel a pending
		// one.
		overlayThread = new OverlayThread();
		
		m_lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				//获取组的索引
				int secpos = maAdapter.getSectionForPosition(position);
				//在该组中的位置
				int pos = position - maAdapter.getPositionForSection(secpos);
				
	
				// The flat position is mapped to a group and an offset inside it: with group
				// starts [0, 3, 7], position 5 gives section 1 and offset 2, the third friend
				// under the second letter.
				List<FriendsResult> lf=app.mMyFriendsGroupByFirstName.get(app.mMyFriendsFirstName.get(secpos));
				
				FriendsResult result=lf.get(pos);
				
				FriendInfo info = new FriendInfo();
				info.fid = result.getUid();
				info.name = result.getName();
		
				
				// Toggles the row's flag; unchecking drops entries with this friend's uid from the
				// selection, checking appends a new FriendInfo. Unlike the row checkbox, this path
				// leaves set_name alone.
				if(maAdapter.listCheckStatus.get(position))
				{
					
					maAdapter.listCheckStatus.set(position, false);
					for(int i=0;i<m_listSelected.size();i++){
						if(m_listSelected.get(i).fid == result.getUid()){
							m_listSelected.remove(i);
						}
					}
				}else{
					maAdapter.listCheckStatus.set(position, true);
					m_listSelected.add(info);
				}
				// Redraws so the row checkbox shows the changed flag.
				maAdapter.notifyDataSetInvalidated();
				maAdapter.notifyDataSetChanged();
				
			}
			
		});
		
		
		// The picker opens with nothing selected.
		m_listSelected.clear();
	}
	

	@Override
	protected void onDestroy()
	{
		// The overlay was added straight to the WindowManager rather than to the activity layout,
		// so it is removed explicitly before the activity goes away.
		windowManager.removeView(overlay);
		super.onDestroy();
	}
	
	/**
	 * Writes the selected names into m_friends, each followed by ";", so names A and B give
	 * "A;B;". Does nothing when the list or the field is null.
	 */
	public void setupRecverView(ArrayList<FriendInfo> listSelected)
	{
		if(listSelected == null || m_friends == null){
			return;
		}
		
		String recver = "";
		for(int i = 0,l=listSelected.size();i<l;i++){
			FriendInfo info = listSelected.get(i);
			recver += info.name + ";";
		}
		m_friends.setText(recver);
	}

	/**
	 * Binds the header controls and the self row, which shows the current user's ID from
	 * UserManger and loads their face image.
	 */
	public void setupViews()
	{
		
		m_lv	= (ListView) findViewById(R.id.fri_select_lv);
		m_back  = (Button) findViewById(R.id.fri_select_back);
		m_back_s  = (Button) findViewById(R.id.fri_select_back_s);
		m_ok	= (ImageButton) findViewById(R.id.fri_select_ok);
		m_uid	= (TextView) findViewById(R.id.friends_item_uid_me);
		m_name	= (TextView) findViewById(R.id.friends_item_name_me);
		m_check	= (CheckBox) findViewById(R.id.fri_select_checkbox);
		m_face = (ImageView)findViewById(R.id.loctionpic_me);
		
		fri_layout_n = (PredicateLayout) findViewById(R.id.fri_layout_n);
		me = (RelativeLayout)findViewById(R.id.me);
		
		m_back.setOnClickListener(this);
		m_back_s.setOnClickListener(this);
		m_ok.setOnClickListener(this);
        me.setOnClickListener(this);
		datalist = (LinearLayout)findViewById(R.id.datelist_select);
		m_letterIndexPromptView = (TextView) findViewById(R.id.fri_select_letterIndexPrompt_view);
		m_uid.setText("(ID:" +UserManger.getInstance().getID()+")");
		m_name.setText(getString(R.string.title_myself));
		
		ImageLoaders loader = new ImageLoaders(this);
		loader.DisplayImage(NetWorkUtil.GetFaceUrl(UserManger.getInstance().getID()), m_face);
	}
	
	/**
	 * Builds the letter bubble as a separate window: hidden at first, sized to its text and
	 * translucent. It is neither focusable nor touchable, so it never takes input from the list
	 * beneath it.
	 */
	private void initOverlay()
	{
		overlay = (TextView) LayoutInflater.from(this).inflate(
				R.layout.overlay, null);
		overlay.setVisibility(View.GONE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);

		windowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}
	
	/**
	 * Rebuilds fri_layout_n from set_name with one label per name. Tapping a label removes it from
	 * the layout and its name from set_name, without touching the check flags or m_listSelected.
	 */
	public void addView(){
		LayoutInflater vi = LayoutInflater.from(this); 
		fri_layout_n.removeAllViews();
		Iterator it = set_name.iterator();
		while(it.hasNext()){
			TextView v = (TextView) vi.inflate(R.layout.textview, null);
			String name = (String)it.next();
			v.setText(name);
			v.setTextSize(16);
			fri_layout_n.addView(v);
			v.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					String name = ((TextView)view).getText().toString();
					fri_layout_n.removeView(view);
					set_name.remove(name);					
				}
			});
		}	
	}
	
	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
		// Select all: replaces the selection with every friend in mMyFriendsResults order, flags
		// every row, then swaps in the clear button.
		case R.id.fri_select_back:
			m_listSelected.clear();
			m_back_s.setVisibility(View.VISIBLE);
			m_back.setVisibility(View.GONE);
			for(int i=0;i<app.mMyFriendsResults.size();i++){
				maAdapter.listCheckStatus.set(i, true);
				FriendInfo info = new FriendInfo();
				info.fid = app.mMyFriendsResults.get(i).getUid();
				info.name = app.mMyFriendsResults.get(i).getName();	
				m_listSelected.add(info);
			}
			// The self checkbox is cleared first to match the cleared list, so the toggle always
			// checks it and adds the current user.
			m_check.setChecked(false);
			onClick(this.findViewById(R.id.me));
			maAdapter.notifyDataSetChanged();
			break;
		// Clear all: empties the selection, unflags every row, unchecks the self box and brings
		// back the select-all button.
		case R.id.fri_select_back_s:
			m_listSelected.clear();
			m_back_s.setVisibility(View.GONE);
			m_back.setVisibility(View.VISIBLE);
			for(int i=0;i<app.mMyFriendsResults.size();i++){
				maAdapter.listCheckStatus.set(i, false);
			}
			m_check.setChecked(false);
			maAdapter.notifyDataSetChanged();
			
			break;
		case R.id.fri_select_ok:
			done();
			break;
		// Toggles the self row. m_check tracks whether the current user, named "自己", is in the
		// selection; unchecking removes entries carrying the user's ID.
		case R.id.me:
			FriendInfo info = new FriendInfo();
			info.fid = UserManger.getInstance().getID();
			info.name = "自己";
			if(m_check.isChecked()){
				m_check.setChecked(false);
				for(int i=0;i<m_listSelected.size();i++){
					if(m_listSelected.get(i).fid == UserManger.getInstance().getID()){
						m_listSelected.remove(i);
					}
				}
			}else{
				m_check.setChecked(true);
				m_listSelected.add(info);		
				
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Plain text-row adapter over a list of strings; getItem and getItemId carry no data.
	 */
	class Adapter extends BaseAdapter
	{
		List<String> list;
		
		public Adapter(List<String> list)
		{
			this.list = list;
		}

		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Inflates a fresh row on every call without reusing convertView.
			TextView text = (TextView) LayoutInflater.from(PYFriendsSelectActivity.this)
					.inflate(R.layout.textview, null);
			text.setText(list.get(position));
			return text;
		}
	}
	
	private class LetterListViewListener implements
	DateListView.OnTouchingLetterChangedListener
	{
		
		@Override
		public void onTouchingLetterChanged(final String s)
		{
			// Shows the touched letter and jumps to its first friend; a letter with no friends
			// leaves the list where it is.
			overlay.setText(new StringBuilder().append(s).toString());
			overlay.setVisibility(View.VISIBLE);
			if (app.mMyFriendsFirstNamePosition.get(s) != null)
			{
				m_lv.setSelection(app.mMyFriendsFirstNamePosition.get(s));
			}
			// Cancelling any pending hide before reposting keeps the bubble visible until 500 ms
			// after the last letter change.
			m_handler.removeCallbacks(overlayThread);
			// 延迟半秒后执行，让overlay为不可见
			m_handler.postDelayed(overlayThread, 500);
		}
	}
	
	/**
	 * Hides the letter bubble; it is posted on m_handler, so it runs on the main thread.
	 */
	private class OverlayThread implements Runnable
	{
		
		@Override
		public void run()
		{
			overlay.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Shows mMyFriendsResults in flat order and maps between flat positions and first-letter
	 * groups for SectionIndexer. Row check flags live in listCheckStatus, one per flat position.
	 */
	public class MyAdapter extends BaseAdapter implements SectionIndexer 
	{
		FriendInfo info;
		private List<ViewHolder> list_ck = new ArrayList<ViewHolder>();
		private LayoutInflater inflater = null;
		
		private Context context;
		private HashMap<Integer, Boolean> isSelected;
		
		private List<Boolean> listCheckStatus;
		
		private ImageLoaders imageLoaders;
		
		public MyAdapter(Context context)
		{
			this.context = context;
			inflater = LayoutInflater.from(context);
			isSelected = new HashMap<Integer, Boolean>();
			// Flags start false and are sized once from the friend count; rows index them by flat
			// position, so the count is expected to stay fixed while the adapter is in use.
			listCheckStatus = new ArrayList<Boolean>(app.mMyFriendsResults.size());
			for(int i = 0; i< app.mMyFriendsResults.size(); i++){
				listCheckStatus.add(false);
			}
			imageLoaders = new ImageLoaders(context);
		}

		@Override
		public int getCount()
		{
			 return app.mMyFriendsResults.size(); 
			
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}
		
		public List<Boolean> getListCheckStatus() {
			return listCheckStatus;
		}

		/**
		 * Sets every flag to one value, looping over the same friend count used in the
		 * constructor.
		 */
		public void setListCheckStatus(Boolean checked) {
			for(int i = 0; i< app.mMyFriendsResults.size(); i++){
				listCheckStatus.set(i, checked);
			}
		}
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		class ViewHolder {
			public TextView alpha;
			public ImageView alpha_line;
			public TextView txtViews;
			public CheckBox checkbox;
			public TextView uid;
			public ImageView face;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			
			final int pos = position;
	
			// Holder reuse: a new row is inflated once and its child views are cached in the tag;
			// recycled rows read them back.
			if(convertView == null){
				holder = new ViewHolder();			
				
				convertView = inflater.inflate(R.layout.friends_item_select, null);
				holder.alpha = (TextView) convertView.findViewById(R.id.friends_item_alpha);
				holder.alpha_line = (ImageView) convertView.findViewById(R.id.friends_item_alpha_line);
				holder.txtViews=(TextView)convertView.findViewById(R.id.friends_item_name);
				holder.checkbox=(CheckBox)convertView.findViewById(R.id.fri_select_lvi_ind);
				holder.face	=	(ImageView) convertView.findViewById(R.id.loctionpic);
				holder.uid =(TextView)convertView.findViewById(R.id.friends_item_uid);
				convertView.setTag(holder);	
				
			}else{		
				holder = (ViewHolder)convertView.getTag();
				
			}
			
			//获取组的索引
			int secpos = getSectionForPosition(position);
			//在该组中的位置
			int posInSection = position - getPositionForSection(secpos);


			List<FriendsResult> lf=app.mMyFriendsGroupByFirstName.get(app.mMyFriendsFirstName.get(secpos));
			
		final FriendsResult result=lf.get(posInSection);
			
			// Only the first row of a group shows the letter header and line; with starts [0, 3,
			// 7], rows 0, 3 and 7 get headers.
			if (getPositionForSection(secpos) == position)
			{
				holder.alpha.setVisibility(View.VISIBLE);
				holder.alpha_line.setVisibility(View.VISIBLE);
				holder.alpha.setText(app.mMyFriendsFirstName
						.get(secpos));
			}else{
				holder.alpha.setVisibility(View.GONE);
				holder.alpha_line.setVisibility(View.GONE);
			}

			holder.txtViews.setText(result.getName());
			holder.uid.setText("(ID:"+result.getUid()+")");

			// The face image is loaded only if the row layout has that view.
			if (holder.face != null)
			{
					imageLoaders.DisplayImage(NetWorkUtil.GetFaceUrl(result.getUid()), holder.face);
			}
			
			// The check state is bound with no listener, so binding never adds or removes the
			// friend; a recycled row's old listener cannot fire with the previous row's friend.
			holder.checkbox.setOnCheckedChangeListener(null);
			holder.checkbox.setChecked(listCheckStatus.get(pos));
			holder.checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					String s = title.getText().toString(); 
					
					info = new FriendInfo();
					info.fid = result.getUid();					
					info.name = result.getName();					
					
					// Stores the new state under the row's flat position, then adds or removes the
					// friend in both m_listSelected and set_name.
					listCheckStatus.set(pos, isChecked);
					buttonView.setChecked(isChecked);		
					
					if(!isChecked){
						for(int j=0;j<m_listSelected.size();j++){
							if(m_listSelected.get(j).fid == result.getUid()){
								m_listSelected.remove(j);
							}
						}
						set_name.remove(result.getName());
					}else{
						m_listSelected.add(info);	
						set_name.add(result.getName());
					}
					
				}
				
			});

			
			return convertView;
		}

		@Override
		public Object[] getSections()
		{
			// The section objects are the group letters in order.
			return app.mMyFriendsFirstName.toArray();
		}

		/**
		 * 根据分组索引获取该分组首字母第一次出现的位置
		 */
		@Override
		public int getPositionForSection(int sectionIndex)
		{
			// Looks up a group's start in mMyFriendsPosition; an out-of-range index gives -1.
			if ((sectionIndex < app.mMyFriendsFirstName.size())
					&& (sectionIndex >= 0))
			{
				return app.mMyFriendsPosition.get(sectionIndex);
			}
			return -1;
		}

		@Override
		public int getSectionForPosition(int position)
		{
			if ((position >= 0) && (position < app.mMyFriendsResults.size()))
			{
				// Needs mMyFriendsPosition sorted ascending. An exact hit is a group start;
				// otherwise binarySearch returns -(insertion point)-1, and -index-2 picks the
				// group before that point. With starts [0, 3, 7], position 5 yields -3 and then 1.
				int index = Arrays.binarySearch(

						app.mMyFriendsPosition.toArray(), position);

				return index >= 0 ? index : -index - 2;
			}
			// A position outside the friend list gives -1.
			return -1;
		}
	}
}
