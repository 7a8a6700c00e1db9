/*
 * Shows a screen with no title bar, a back button and a grid of twelve entries built from two
 * parallel resource arrays, one of titles and one of icons. Tapping a cell opens
 * new_PoiSearchActivity and passes that cell's title under the "key" extra. onCreate must run
 * findViewById first, because it assigns the grid field used next. InitCarButtonList must fill
 * mListPois before the adapter wraps it.
 */
package cn.alvato.map;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;

import cn.alvato.carbox.R;
import cn.alvato.carbox.ui.common.DragGridView;
import cn.alvato.carbox.ui.common.ImageAdapter;
import cn.alvato.carbox.ui.common.MainButtons;

import java.util.ArrayList;
import java.util.List;

public class PoiActivity extends Activity {
	private ImageButton mBack;
	private DragGridView gv;

	private List<MainButtons> mListPois = new ArrayList<MainButtons>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView; Android throws if a window
		// feature is requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_poi);
		findViewById();
		InitCarButtonList();
		gv.setAdapter(new ImageAdapter(this, mListPois));
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent in = new Intent(PoiActivity.this,
						new_PoiSearchActivity.class);
				// arg2 is the clicked position. It indexes mListPois directly because the adapter
				// was built from that same list.
				in.putExtra("key", mListPois.get(arg2).getTitle());
				startActivity(in);
			}
		});
	}

	/**
	 * A no-argument helper that reuses the framework name; the calls inside go to
	 * Activity.findViewById(int). The back button just finishes this activity.
	 */
	private void findViewById() {
		mBack = (ImageButton) this.findViewById(R.id.poi_goback);
		gv = (DragGridView) this.findViewById(R.id.grid);

		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Reads indices 0 through 11 from both arrays in step, so each array needs at least twelve
	 * entries; a shorter string array throws ArrayIndexOutOfBoundsException. An icon entry that
	 * holds no resource gives -1 as its id.
	 */
	private void InitCarButtonList() {
		TypedArray left_menu_icons = getResources().obtainTypedArray(
				R.array.new_poi_menu_icons);
		String[] menus = getResources().getStringArray(R.array.new_poi_menus);
		mListPois.add(getCarButton(menus[0], left_menu_icons.getResourceId(0,
				-1), null, 0));
		mListPois.add(getCarButton(menus[1], left_menu_icons.getResourceId(1,
				-1), null, 0));
		mListPois.add(getCarButton(menus[2], left_menu_icons.getResourceId(2,
				-1), null, 0));
		mListPois.add(getCarButton(menus[3], left_menu_icons.getResourceId(3,
				-1), null, 0));
		mListPois.add(getCarButton(menus[4], left_menu_icons.getResourceId(4,
				-1), null, 0));
		mListPois.add(getCarButton(menus[5], left_menu_icons.getResourceId(5,
				-1), null, 0));
		mListPois.add(getCarButton(menus[6], left_menu_icons.getResourceId(6,
				-1), null, 0));
		mListPois.add(getCarButton(menus[7], left_menu_icons.getResourceId(7,
				-1), null, 0));
		mListPois.add(getCarButton(menus[8], left_menu_icons.getResourceId(8,
				-1), null, 0));
		mListPois.add(getCarButton(menus[9], left_menu_icons.getResourceId(9,
				-1), null, 0));
		mListPois.add(getCarButton(menus[10], left_menu_icons.getResourceId(10,
				-1), null, 0));
		mListPois.add(getCarButton(menus[11], left_menu_icons.getResourceId(11,
				-1), null, 0));
		// Recycling releases the TypedArray, so it must come after the last getResourceId call.
		left_menu_icons.recycle();
	}

	/**
	 * Every call in this class passes a null activity class and 0 for num, so only the title and
	 * the icon differ between cells.
	 */
	private MainButtons getCarButton(String title, int res, Class<?> act, int num) {
		MainButtons b = new MainButtons();
		b.setAct(act);
		b.setRes(res);
		b.setTitle(title);
		b.setNum(num);
		return b;
	}
}
