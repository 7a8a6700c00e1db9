/*
 * Holds one shared set of position fields (map point, GPS point, labels and request fields),
 * handed out through a lazily created static instance.
 */
package cn.alvato.carbox.ui.car;

import com.baidu.mapapi.model.LatLng;

public class PositionBaseInfo
{
	public String businessType = String.valueOf(4);
	public String reqTime;
	public int flag = 1;
	public int srcNO = 0;
	public static PositionBaseInfo locationMsgManager = null;
	public LatLng point;
	public LatLng gpsPoint;
	public String title;
	public String address;
	public String subject;



	public static PositionBaseInfo getInstance()
	{
		if (locationMsgManager == null)
		{
			locationMsgManager = new PositionBaseInfo();
		}

		return locationMsgManager;
	}

	/**
	 * Clears only point, title and address; gpsPoint, subject and the request fields keep their
	 * values.
	 */
	public void EmptyData()
	{
		point = null;
		title = "";
		address = "";
	}

}
