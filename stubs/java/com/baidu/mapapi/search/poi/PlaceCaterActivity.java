// Stand-in for the Baidu map SDK: PlaceCaterActivity, the screen whose row click handlers are e and f.
package com.baidu.mapapi.search.poi;

import android.app.Activity;

public class PlaceCaterActivity extends Activity {
}
