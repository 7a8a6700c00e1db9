/*
 * Builds a 4S shop home page. In onCreate it makes a grid of six entries from two parallel
 * resource arrays, and each entry opens its own activity. The view shows the stored shop's name.
 * The call button dials the shop's common number or shows a toast when none is set, and the
 * location button opens AddressActivity. The static mInst holds the most recently constructed
 * instance.
 */
package cn.alvato.carbox.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.SharedAdapter;
import cn.alvato.carbox.data.Shop4sInfo;
import cn.alvato.carbox.ui.common.ImageAdapter;
import cn.alvato.carbox.ui.common.MainButtons;
import cn.alvato.carbox.ui.goods.GoodsActivity;
import cn.alvato.carbox.ui.goods.GoodsCarActivity;
import cn.alvato.carbox.ui.message.ComplaintListActivity;
import cn.alvato.carbox.ui.message.InvestListActivity;
import cn.alvato.carbox.ui.message.OrderListActivity;
import cn.alvato.carbox.ui.shop.AddressActivity;
import cn.alvato.carbox.ui.shop.NewsActivity;
import cn.alvato.carbox.util.CommonHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 4S店 首页
 * 
 */
public class Shop4sFragment_new extends Fragment {
	private static Shop4sFragment_new mInst;
	private List<MainButtons> mListCars;
	private TextView mShopName;
	private ImageButton mCall;
	private ImageButton mLocation;

	public static Shop4sFragment_new getInst() {
		if (mInst == null)
			mInst = new Shop4sFragment_new();
		return mInst;
	}

	public Shop4sFragment_new() {
		mInst = this;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		// Cleared whichever instance is being destroyed, even if a newer one has already replaced
		// it.
		mInst = null;
		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("Shop4sFragment", "onCreate");
		super.onCreate(savedInstanceState);
		// Built in onCreate so that mListCars exists before onCreateView hands it to the grid
		// adapter.
		InitCarButtonList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.new_shop_fragment, null);
		GridView gv = (GridView) v.findViewById(R.id.grid);
		gv.setAdapter(new ImageAdapter(getActivity(), mListCars));

		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (getActivity() != null) {
					// Every grid entry is given an activity class in InitCarButtonList, so no null
					// check is made before building the intent.
					Intent localIntent = new Intent(getActivity(), mListCars.get(position).getAct());
					getActivity().startActivity(localIntent);
					getActivity().overridePendingTransition(R.anim.base_slide_right_in, R.anim.base_slide_right_out);
				}
			}
		});

		// The shop info may be null when no shop is stored; in that case the name label is cleared
		// to an empty string.
		Shop4sInfo info = SharedAdapter.getInstance(getActivity()).getShopInfo(getActivity());
		mShopName = (TextView) v.findViewById(R.id.shop_name);
		if (info != null) {
			mShopName.setText(info.getShopName());
		} else {
			mShopName.setText("");
		}

		mCall = (ImageButton) v.findViewById(R.id.call);
		mCall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onCallPhone();
			}
		});

		mLocation = (ImageButton) v.findViewById(R.id.location);
		mLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), AddressActivity.class);
				// Started through the fragment without the slide transition that the grid entries
				// use.
				startActivity(intent);
			}
		});

		return v;
	}

	private MainButtons getShopButtons(String title, int res, Class<?> act) {
		MainButtons button = new MainButtons();
		button.setAct(act);
		button.setRes(res);
		button.setTitle(title);
		return button;
	}

	private void InitCarButtonList() {
		mListCars = new ArrayList<MainButtons>();
		// Both arrays must hold at least six entries, and index i of the text array pairs with
		// icon i. A non-resource icon entry yields -1. The TypedArray is recycled once all six are
		// read.
		TypedArray left_menu_icons = getResources().obtainTypedArray(R.array.new_shop_menu_icons);
		String[] texts = getResources().getStringArray(R.array.new_shop_menus);
		mListCars.add(getShopButtons(texts[0], left_menu_icons.getResourceId(0, -1), NewsActivity.class));
		mListCars.add(getShopButtons(texts[1], left_menu_icons.getResourceId(1, -1), OrderListActivity.class));
		mListCars.add(getShopButtons(texts[2], left_menu_icons.getResourceId(2, -1), ComplaintListActivity.class));
		mListCars.add(getShopButtons(texts[3], left_menu_icons.getResourceId(3, -1), InvestListActivity.class));
		mListCars.add(getShopButtons(texts[4], left_menu_icons.getResourceId(4, -1), GoodsActivity.class));
		mListCars.add(getShopButtons(texts[5], left_menu_icons.getResourceId(5, -1), GoodsCarActivity.class));
		left_menu_icons.recycle();
	}

	public void onCallPhone() {
		Shop4sInfo info = SharedAdapter.getInstance(getActivity()).getShopInfo(getActivity());
		// A missing shop record becomes an empty number, which leads to the "no number set" toast
		// instead of a call.
		String tel = info != null ? info.getCommonTel() : "";
		if (tel.length() == 0) {
			Toast.makeText(getActivity(), "该4S店未设置常用号码", Toast.LENGTH_SHORT).show();
		} else {
			CommonHelper.callPhone(getActivity(), tel);
		}
	}
}
