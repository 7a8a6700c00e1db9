/*
 * Click handler for a PlaceCaterActivity that starts an ACTION_VIEW intent on the URI in the tag's
 * c field, then passes pkgname, the tag's b field and a click name onward.
 */
package com.baidu.mapapi.search.poi;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class f implements View.OnClickListener {
	final PlaceCaterActivity a_15;
	
	f(PlaceCaterActivity activity){
		this.a_15 = activity;
	}
	
	@Override
	public void onClick(View v) {
		b item = (b) v.getTag();

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.c));
		a_15.startActivity(intent);
		
		com.baidu.platform.comapi.c.a.a().a("pkgname", com.baidu.platform.comapi.d.c.s());
		com.baidu.platform.comapi.c.a.a().a("cat", item.b);
		com.baidu.platform.comapi.c.a.a().a("place_cater_moreinfo_click");
	}

}
