/*
 * Lets a screen hand out its ListView; InvestListActivity returns its list through it.
 */
package cn.alvato.carbox.ui.message;

import android.widget.ListView;

public interface ListActivity {
	ListView getListView();
}
