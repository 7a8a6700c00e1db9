/*
 * A Baidu map overlay that keeps the two LatLng points given to its constructor.
 */
package cn.alvato.carbox.ui.car;

import android.graphics.Canvas;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;

/**
 * 定制位置图层
 */
public class HistoryOverlay extends Overlay {

    /**
     * Stored as passed; the constructor does not check for null.
     */
    private LatLng gpoint1;
    private LatLng gpoint2;


    public HistoryOverlay(LatLng pt1, LatLng pt2) {
        this.gpoint1 = pt1;
        this.gpoint2 = pt2;

    }

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {

    }
}
