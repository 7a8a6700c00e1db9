/*
 * Click handler for a PlaceCaterActivity: the clicked view's tag, cast to b, supplies a URI string
 * in c that is launched through an ACTION_VIEW intent, then com.baidu.platform.comapi.c.a.a() is
 * given pkgname, the tag's b and a click name.
 */
package com.baidu.mapapi.search.poi;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class e implements android.view.View.OnClickListener {

    final PlaceCaterActivity a_15;

    e(PlaceCaterActivity placecateractivity) {
        this.a_15 = placecateractivity;
    }

    @Override
    public void onClick(View view) {
        b tag = (b) view.getTag();
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(tag.c));
        a_15.startActivity(intent);
        com.baidu.platform.comapi.c.a.a().a("pkgname", com.baidu.platform.comapi.d.c.s());
        com.baidu.platform.comapi.c.a.a().a("cat", tag.b);
        com.baidu.platform.comapi.c.a.a().a("place_cater_moreinfo_click");
    }
}
