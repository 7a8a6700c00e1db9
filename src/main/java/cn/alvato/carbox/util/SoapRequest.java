/*
 * Runs one remote car request on its own thread and posts the outcome to a caller's Handler. The
 * constructor fixes an operation code and its arguments, and run() sends that code to one of three
 * SOAP calls: the car's location, a lock or unlock order, or a lock-status query. Each SOAP reply
 * is parsed as XML, and the text of its first result element holds the payload. For some location
 * replies the point also goes through an HTTP conversion service, whose decoded coordinates are
 * kept in m_preCoor and then copied into the CarInfo held in m_carinfo.
 */
package cn.alvato.carbox.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.baidu.mapapi.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.gl.android.utils.Lg;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Each instance carries a single request, and a Thread can be started only once, so a new request
 * needs a new instance.
 */
public class SoapRequest extends Thread {
	public static final String HOST_SERVICE = "http://service-host.example:8080/";
	public static final String HOST_SERVICE_PHP = "http://service-host.example:82/";
	/**
	 * Receives the result message built in run(); it may be null only when the no-argument
	 * constructor was used.
	 */
	private Handler mainHandler;
	/**
	 * Operation code read by run(): 1012 for location, 1017 for lock, 1018 for lock status.
	 */
	private int what;
	/**
	 * Car id used by the 1012 and 1018 operations; the lock constructor leaves it null.
	 */
	private String mCarId;
	private String mLockCarId;
	private String mLockPhone;
	private boolean mLockType;

	/**
	 * Result of a location query, where pt is built from integers scaled by one million. For
	 * example x=120000000 and y=30000000 give LatLng(30.0, 120.0), so y is the latitude and x the
	 * longitude.
	 */
	public class CarInfo {
		public String carid;
		public boolean isonline;
		public LatLng pt;
		public int azimuth;
		public int speed;
		public int itime;

		public CarInfo() {
		}

		public CarInfo(String id, boolean ison, int x, int y) {
			carid = id;
			isonline = ison;
			pt = new LatLng((double) y / 1000000., (double) x / 1000000.);
		}

		public void SetInfo(String id, boolean ison, int x, int y) {
			carid = id;
			isonline = ison;
			pt = new LatLng((double) y / 1000000., (double) x / 1000000.);
		}
	};

	/**
	 * Created on the first successful location query and updated in place after that, so callers
	 * holding it see later results.
	 */
	private CarInfo m_carinfo;

	/**
	 * Records the input point of the most recent conversion request.
	 */
	private Coor m_converting;

	public class Coor {
		private double x;
		private double y;

		public Coor(double dx, double dy) {
			x = dx;
			y = dy;
		}

		public void SetCoor(double dx, double dy) {
			x = dx;
			y = dy;
		}

		public double GetX() {
			return x;
		}

		public double GetY() {
			return y;
		}

		public void SetX(double dx) {
			x = dx;
		}

		public void SetY(double dy) {
			y = dy;
		}
	};

	/**
	 * Output of the last successful conversion, which GetCarAddress reads right after GetAddress
	 * returns 0.
	 */
	Coor m_preCoor;

	@Override
	public void run() {
		// Message codes posted back to mainHandler; they differ from the operation codes in the
		// switch.
		final int MSG_CARLOC = 10003;
		final int MSG_LOCKCAR = 10017;
		final int MSG_LOC_STATUS = 10018;

		Looper.prepare();
		int iRet;
		switch (what) {
		// arg1 carries the result code (1, 0 or -1), and obj is set only on success.
		case 1012:
			iRet = GetCarAddress(mCarId);
			Message msg = new Message();
			msg.what = MSG_CARLOC;
			msg.arg1 = iRet;
			if (iRet == 1) {
				msg.obj = m_carinfo;
			}
			mainHandler.sendMessage(msg);
			break;
		// The lock and status results travel as a boxed Integer in obj, not in arg1.
		case 1017:
			iRet = LockCar(mLockCarId, mLockPhone, mLockType);
			mainHandler.obtainMessage(MSG_LOCKCAR, Integer.valueOf(iRet))
					.sendToTarget();
			break;
		case 1018:
			iRet = GetCarLocStatus(mCarId);
			mainHandler.obtainMessage(MSG_LOC_STATUS, Integer.valueOf(iRet))
					.sendToTarget();
			break;
		default:
			break;
		}
	}

	public SoapRequest() {

	}

	public SoapRequest(Handler handler, int msgWhat, String carid) {
		this.mainHandler = handler;
		this.what = msgWhat;
		this.mCarId = carid;
	}

	/**
	 * Sets only the lock fields, so mCarId stays null for this form.
	 */
	public SoapRequest(Handler handler, int msgWhat, String carid,
			String phone, boolean lockCar) {
		this.mainHandler = handler;
		this.what = msgWhat;
		this.mLockCarId = carid;
		this.mLockPhone = phone;
		this.mLockType = lockCar;
	}

	public CarInfo getCarInfo() {
		return m_carinfo;
	}

	/**
	 * Returns 1 when m_carinfo was filled, 0 when the server reports reason -1, and -1 for reason
	 * 0, a failed conversion or any exception.
	 */
	public int GetCarAddress(String strCarid) {
		String NAMESPACE = "http://service. personal.vendor.example";
		String URL = String.format("%s%s", HOST_SERVICE,
				"/PersonalMonitoring/services/HistoryWebService");
		String METHOD_NAME = "trackWebservice_x";
		SoapObject soapObject = new SoapObject(NAMESPACE, METHOD_NAME);
		soapObject.addProperty("in0", strCarid);
		soapObject.addProperty("in1", Integer.valueOf(2));

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.bodyOut = soapObject;
		envelope.dotNet = false;
		envelope.setOutputSoapObject(soapObject);

		// Connection timeout of 20000 ms; the lock and status calls use the transport's default
		// instead.
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 20000);

		try {
			androidHttpTransport.debug = true;
			androidHttpTransport.call(null, envelope);

			SoapPrimitive obj2 = (SoapPrimitive) envelope.getResponse();
			String outJson2 = obj2.toString();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			StringReader sr = new StringReader(outJson2);
			InputSource is = new InputSource(sr);
			// The reply is already held in outJson2, so the connection can be closed before
			// parsing.
			androidHttpTransport.getConnection().disconnect();

			Document doc = db.parse(is);
			NodeList nodes = doc.getElementsByTagName("result");
			Element el = (Element) nodes.item(0);
			String ssss = el.getTextContent();
			JSONObject res = new JSONObject(ssss);
			Log.e("CarLocation", ssss);
			if (res != null) {
				Lg.i(this, "car loction:" + res);
			}
			int iRet = res.getInt("reason");
			if (iRet == -1)
				return 0;
			if (iRet == 0)
				return -1;
			JSONObject data = res.getJSONObject("data");
			if (data == null)
				return -1;
			int datatype = data.getInt("datatype");
			boolean onlineStatus = false;
			if (data.getInt("onlineStatus") > 0)
				onlineStatus = true;

			int pointX = data.getInt("pointX");
			int pointY = data.getInt("pointY");
			// Raw value divided by 86400 and scaled by one million, for example 10368000 becomes
			// 120000000, which CarInfo turns into 120.0.
			pointX = (int) ((double) pointX / 3600.0 / 24.0 * 1000000.);
			pointY = (int) ((double) pointY / 3600.0 / 24.0 * 1000000.);
			int itime = data.getInt("time");
			// Datatype 1 points are stored as they are; any other datatype is sent to the
			// conversion service first.
			if (datatype == 1) {
				if (m_carinfo == null) {
					// The stored id comes from the mCarId field set by the constructor, not from
					// the strCarid parameter.
					m_carinfo = new CarInfo(mCarId, onlineStatus, pointX,
							pointY);
					m_carinfo.itime = itime;
				} else {
					m_carinfo.SetInfo(mCarId, onlineStatus, pointX, pointY);
					m_carinfo.itime = itime;
				}
				return 1;
			} else {
				// pointX goes in the latitude slot, and GetAddress sends latitude as the x: part
				// of its URL, so the server receives pointX as x.
				LatLng pt = new LatLng(pointX, pointY);
				// first attempt plus up to five retries
				iRet = GetAddress(pt);
				// Six attempts at most, the first call and five more, stopping at the first that
				// returns 0.
				if (iRet != 0) {
					for (int i = 0; i < 5; i++) {
						iRet = GetAddress(pt);
						if (iRet == 0)
							break;
					}
				}
				Log.d("get Car adress:", "-1 ==err 1 = ok->" + iRet);
				if (iRet != 0)
					return -1;
				// Scales the converted degrees back to integers because CarInfo divides by one
				// million again.
				pointY = (int) (m_preCoor.GetY() * 1000000.);
				pointX = (int) (m_preCoor.GetX() * 1000000.);
				if (m_carinfo == null) {
					m_carinfo = new CarInfo(mCarId, onlineStatus, pointX,
							pointY);
					m_carinfo.itime = itime;
				} else {
					m_carinfo.SetInfo(mCarId, onlineStatus, pointX, pointY);
					m_carinfo.itime = itime;
				}
				// Speed and azimuth are set only on this converted path; for datatype 1 they keep
				// earlier or default values.
				m_carinfo.speed = data.getInt("speed");
				m_carinfo.azimuth = data.getInt("azimuth");
				return 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("err", e.toString());
			return -1;
		}
	}

	/**
	 * Passes GetX as latitude and GetY as longitude, keeping x first in the request URL.
	 */
	private int GetAddress(Coor coor) {
		LatLng point = new LatLng(coor.GetX(), coor.GetY());
		return GetAddress(point);
	}

	public int GetAddress(int lon, int lat) {
		// Argument order is swapped here, so lat becomes the LatLng latitude.
		LatLng point = new LatLng((double) lat, (double) lon);
		return GetAddress(point);
	}

	/**
	 * Returns 0 after storing the decoded point in m_preCoor, -2 for an empty or non-JSON reply,
	 * and -1 for a nonzero error field or an I/O failure.
	 */
	public int GetAddress(LatLng point) {
		String lat = String.valueOf(point.latitude);
		String lon = String.valueOf(point.longitude);
		String url = String.format(HOST_SERVICE_PHP
				+ "baidu/convert/x:%s/y:%s", lat, lon);
		if (m_converting == null)
			m_converting = new Coor(point.latitude, point.longitude);
		else
			m_converting.SetCoor(point.latitude, point.longitude);
		try {
			URL urlConverter = new URL(url);
			URLConnection UrlConnection = urlConverter.openConnection();
			UrlConnection.setConnectTimeout(20000);
			UrlConnection.setReadTimeout(20000);
			if (UrlConnection != null) {
				InputStreamReader isr = new InputStreamReader(
						UrlConnection.getInputStream(), "UTF-8");
				BufferedReader buf = new BufferedReader(isr);
				String res;
				try {
					// Only the first line of the reply is read, so the JSON must fit on one line.
					res = buf.readLine();
				} finally {
					isr.close();
					buf.close();
				}
				if (res == null) {
					return -2;
				}
				try {
					JSONObject adr = new JSONObject(res);
					if (adr.getInt("error") == 0) {
						// converted coordinates come back Base64-encoded
						String X = adr.getString("x");
						// Each decoded value must be a decimal number, otherwise parseDouble
						// throws, which GetCarAddress's outer catch turns into -1.
						String X1 = new String(Base64.decode(X));
						String Y = adr.getString("y");
						String Y1 = new String(Base64.decode(Y));
						if (m_preCoor == null)
							m_preCoor = new Coor(Double.parseDouble(X1),
									Double.parseDouble(Y1));
						else
							m_preCoor.SetCoor(Double.parseDouble(X1),
									Double.parseDouble(Y1));
						return 0;
					}
				} catch (JSONException e) {
					return -2;
				}
			}
			// Reached when the error field is nonzero.
			return -1;
		} catch (IOException ex) {
			if (mainHandler != null) {
				// Posts what=0 to tell the UI about network failure, then still returns -1 to the
				// caller.
				mainHandler.sendEmptyMessage(0);
			}
			ex.printStackTrace();

			return -1;
		}
	}

	/**
	 * Returns the integer in the reply's result element, or -1 if any step fails, including a car
	 * id that is not numeric.
	 */
	public int LockCar(String strCarid, String phone, boolean type) {
		String NAMESPACE = "http://service.personal.vendor.example";
		String URL = String.format("%s%s", HOST_SERVICE,
				"/PersonalMonitoring/services/LockCarWebServiceToAnd");
		int lockStatus = -1;
		try {
			String METHOD_NAME = "lockCarOrder";
			SoapObject soapObject = new SoapObject(NAMESPACE, METHOD_NAME);
			soapObject.addProperty("in0", Integer.valueOf(Integer
					.parseInt(strCarid)));
			soapObject.addProperty("in1", phone);
			// in3 carries the lock flag as 1 or 0; in2 is always 0.
			soapObject.addProperty("in2", Integer.valueOf(0));
			soapObject.addProperty("in3", Integer
					.valueOf(type ? 1 : 0));
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.bodyOut = soapObject;
			envelope.dotNet = false;
			envelope.setOutputSoapObject(soapObject);
			HttpTransportSE httpTransport = new HttpTransportSE(URL);
			httpTransport.debug = true;

			httpTransport.call(null, envelope);
			SoapPrimitive obj2 = (SoapPrimitive) envelope.getResponse();
			String outJson2 = obj2.toString();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			StringReader sr = new StringReader(outJson2);
			InputSource is = new InputSource(sr);
			Document doc = db.parse(is);
			NodeList nodes = doc.getElementsByTagName("result");
			Element el = (Element) nodes.item(0);
			String ssss = el.getTextContent();
			lockStatus = Integer.parseInt(ssss);
		} catch (Exception e) {
			Log.e("LockCar", "lock request failed", e);
		}
		return lockStatus;
	}

	/**
	 * Same request and parse steps as LockCar against the same service, but with method getCarType
	 * and only the car id. Returns the parsed result or -1.
	 */
	public int GetCarLocStatus(String strCarid) {
		String NAMESPACE = "http://service.personal.vendor.example";
		String URL = String.format("%s%s", HOST_SERVICE,
				"/PersonalMonitoring/services/LockCarWebServiceToAnd");
		String METHOD_NAME = "getCarType";
		int Car_Status = -1;
		try {
			SoapObject soapObject = new SoapObject(NAMESPACE, METHOD_NAME);
			soapObject.addProperty("in0", Integer.valueOf(Integer
					.parseInt(strCarid)));
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.bodyOut = soapObject;
			envelope.dotNet = false;
			envelope.setOutputSoapObject(soapObject);
			HttpTransportSE httpTransport = new HttpTransportSE(URL);
			httpTransport.debug = true;
			httpTransport.call(null, envelope);
			SoapPrimitive obj2 = (SoapPrimitive) envelope.getResponse();
			String outJson2 = obj2.toString();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			StringReader sr = new StringReader(outJson2);
			InputSource is = new InputSource(sr);
			Document doc = db.parse(is);
			NodeList nodes = doc.getElementsByTagName("result");
			Element el = (Element) nodes.item(0);
			String ssss = el.getTextContent();
			Car_Status = Integer.parseInt(ssss);
		} catch (Exception e) {
			Log.e("GetCarLocStatus", "status request failed", e);
		}
		return Car_Status;
	}
}
