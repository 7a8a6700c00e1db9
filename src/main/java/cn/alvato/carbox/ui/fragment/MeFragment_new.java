/*
 * The "Me" tab: a grid of six menu cells, each opening its own activity. onCreate builds mListBtn
 * from two resource arrays before onCreateView hands that list to an ImageAdapter. A tap starts
 * the cell's activity with a slide-from-right animation. A static mInst tracks the fragment most
 * recently constructed and is cleared in onDestroy.
 */
package cn.alvato.carbox.ui.fragment;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.alvato.carbox.R;
import cn.alvato.carbox.ui.MoreActivity;
import cn.alvato.carbox.ui.MsgActivity;
import cn.alvato.carbox.ui.PolicySubmitActivity;
import cn.alvato.carbox.ui.common.ImageAdapter;
import cn.alvato.carbox.ui.common.MainButtons;
import cn.alvato.carbox.ui.more.SettingActivity;
import cn.alvato.carbox.ui.more.accountActivity;
import cn.alvato.friend.ui.PYFriendActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的 首页
 * 
 */
public class MeFragment_new extends Fragment {
	private static MeFragment_new mInst;
	private List<MainButtons> mListBtn;

	/**
	 * The constructor also assigns mInst, so this returns whichever instance was built last,
	 * including one the framework recreated. It creates a new instance only after onDestroy has
	 * cleared the field.
	 */
	public static MeFragment_new getInst() {
		if (mInst == null)
			mInst = new MeFragment_new();
		return mInst;
	}

	public MeFragment_new() {
		mInst = this;
	}

	@Override
	public void onDestroy() {
		mInst = null;
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list is built here, so it exists before onCreateView passes it to the adapter and
		// click listener.
		InitButtonList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.new_me_fragment, null);
		GridView gv = (GridView) v.findViewById(R.id.grid);
		gv.setAdapter(new ImageAdapter(getActivity(), mListBtn));
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getActivity() is null once the fragment is detached, so a late tap then does
				// nothing.
				if (getActivity() != null) {
					Intent localIntent = new Intent(getActivity(), mListBtn.get(position).getAct());
					getActivity().startActivity(localIntent);
					getActivity().overridePendingTransition(R.anim.base_slide_right_in, R.anim.base_slide_right_out);
				}
			}
		});
		return v;
	}

	private MainButtons getMeButtons(String title, int res, Class<?> act) {
		MainButtons button = new MainButtons();
		button.setAct(act);
		button.setRes(res);
		button.setTitle(title);
		return button;
	}

	private void InitButtonList() {
		mListBtn = new ArrayList<MainButtons>();
		// Both arrays need at least six entries. An icon entry that is not a resource reads as -1.
		TypedArray menu_icons = getResources().obtainTypedArray(R.array.new_me_menu_icons);
		String[] texts = getResources().getStringArray(R.array.new_me_menus);
		mListBtn.add(getMeButtons(texts[0], menu_icons.getResourceId(0, -1), accountActivity.class));
		mListBtn.add(getMeButtons(texts[1], menu_icons.getResourceId(1, -1), MoreActivity.class));
		mListBtn.add(getMeButtons(texts[2], menu_icons.getResourceId(2, -1), SettingActivity.class));
		mListBtn.add(getMeButtons(texts[3], menu_icons.getResourceId(3, -1), MsgActivity.class));
		mListBtn.add(getMeButtons(texts[4], menu_icons.getResourceId(4, -1), PYFriendActivity.class));
		mListBtn.add(getMeButtons(texts[5], menu_icons.getResourceId(5, -1), PolicySubmitActivity.class));
		// TypedArray is a pooled resource and must be recycled after use.
		menu_icons.recycle();
	}
}
