package cn.alvato.friend.data;

import java.io.File;
import java.io.FileNotFoundException;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class ImageUpload {
	final String serverUrl = "http://upload.example:8080/ibookSystem/api/services/uploadimage";
	/**
	 * Posts the file at urlpath as the "file" field; the callback gets the server's answer.
	 */
	public void upload(AjaxCallBack<?> callback, String urlpath) {
		FinalHttp fh = new FinalHttp();
		AjaxParams params = new AjaxParams();
		
		File file = null;
		try {
			file = new File(urlpath);
			params.put("file", file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			callback.onFailure(e, e.getMessage());
			return;
		}
		// The request is sent only when the file was added, so the server always gets a file
		// part.
		fh.post(serverUrl, params, callback);
	}
}
