/*
 * Background task that builds display data for one user key, passed as the first execute argument:
 * nickname, work address, organization, work phone and an avatar bitmap, read from an XMPP VCard.
 * Results go into a static map shared by all instances, so later tasks for the same key reuse
 * them. onPostExecute then fills the image and title views given to the constructor. getUserVCard
 * is a separate helper that loads a VCard over a connection and returns null when the connection
 * is down.
 */
package cn.alvato.carbox.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.VCard;

public class FaceDownAsynaTask extends AsyncTask<String, Integer, HashMap<String, Object>> {

	private ImageView imageView;
	private TextView mTitle;
	/**
	 * Keyed by user key. Values are the per-user maps, including maps whose face entry is null.
	 */
	public static HashMap<String, Object> mMap = new HashMap<String, Object>();

	public FaceDownAsynaTask(ImageView imageview, TextView tv) {
		super();
		imageView = imageview;
		mTitle = tv;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	public static VCard getUserVCard(XMPPConnection connection, final String target)
			throws XMPPException {
		VCard vCard;
		if (!connection.isConnected()) {
			return null;
		} else {
			vCard = new VCard();
			vCard.load(connection, target);
		}
		return vCard;
	}

	@Override
	protected HashMap<String, Object> doInBackground(String... params) {
		VCard vCard = null;
		HashMap<String, Object> map = null;

		HashMap<String, Object> subMap = new HashMap<String, Object>();

		// A cache hit skips all VCard work and returns the stored map as it is.
		if (mMap.containsKey(params[0])) {
			map = (HashMap<String, Object>) mMap.get(params[0]);
		} else {
			if (vCard != null) {
				try {
					// Each field is read in its own try, so a failing getter stores an empty
					// string for that field only.
					try {
						subMap.put("name", vCard.getNickName());
					} catch (Exception e) {
						subMap.put("name", "");
					}

					try {
						subMap.put("address", vCard.getAddressFieldWork("STREET"));
					} catch (Exception e) {
						subMap.put("address", "");
					}

					try {
						subMap.put("company", vCard.getOrganization());
					} catch (Exception e) {
						subMap.put("company", "");
					}
					try {
						subMap.put("phone", vCard.getPhoneWork("VOICE"));
					} catch (Exception e) {
						subMap.put("phone", "");
					}

					// When there is no avatar, the entry is cached and returned without a face,
					// so this run updates only the title. Later runs hit the cache.
					// imageView.setTag is called here from the background thread.
					if (vCard.getAvatar() == null) {
						imageView.setTag(1);
						subMap.put("face", null);
						mMap.put(params[0], subMap);
						return subMap;
					}
					ByteArrayInputStream bais;
					bais = new ByteArrayInputStream(vCard.getAvatar());
					Bitmap bm = BitmapFactory.decodeStream(bais);
					bais.close();
					subMap.put("face", bm);

					mMap.put(params[0], subMap);

					imageView.setTag(1);
				} catch (Exception e) {
				}
				map = subMap;
			}
		}

		return map;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (values[0] == 0) {
		}
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(HashMap<String, Object> result) {
		super.onPostExecute(result);

		// Runs on the UI thread. The face is set only when present, and the title only for a
		// non-empty name, so otherwise the views keep their current content.
		if (result != null) {
			if (result.get("face") != null) {
				imageView.setImageBitmap((Bitmap) result.get("face"));
			}
			String str = (String) result.get("name");
			if (str != null && str.length() > 0) {
				mTitle.setText(str);
			}
		}

	}

}
