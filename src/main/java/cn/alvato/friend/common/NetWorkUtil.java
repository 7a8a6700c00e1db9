/*
 * Wraps the friend service's HTTP API as static calls that each build a URL of slash-separated
 * name:value segments on HOST_SERVICE_HTTP, append a key segment through ApendApiKey, send the
 * request and read a JSON reply. Most calls fetch with CoreGetCitapi and pass the text to
 * GetJsonBoolean, which turns any failure into false. DelFriend posts a form body on its own
 * connection, and uploadSubmit sends a multipart upload. The key is derived from the ID that
 * UserManger holds at call time. Results come back as booleans or, for GetFriends, as FriendInfo
 * objects added to the caller's list.
 */
package cn.alvato.friend.common;

import android.net.Uri;
import cn.alvato.friend.data.UserManger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

////
//// 网络通信类
////

public class NetWorkUtil {
	/**
	 * Base of every request URL; it ends in a slash, so the formats below join the endpoint name
	 * straight onto it.
	 */
	public final static String HOST_SERVICE_HTTP = "http://api.service.example:82/citapi/";

	public static int GetUidFromFaceUrl(String faceUrl) {
		String[] strS = faceUrl.split(":");
		try {
			// The round-trip compare rejects text that parses but does not print back the same, so
			// "0123" gives 0; text that does not parse at all falls to the catch and also gives 0.
			if (strS.length == 5 && strS[4].equalsIgnoreCase(String.valueOf(Integer.parseInt(strS[4])))) {
				return Integer.parseInt(strS[4]);
			} else {
				return 0;
			}
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	/**
	 * The avatar URL carries no key segment, and GetUidFromFaceUrl can read the uid back from it.
	 */
	public static String GetFaceUrl(int uid) {
		String url = NetWorkUtil.HOST_SERVICE_HTTP
				+ "getAvatar/size:middle/uid:";
		url += String.valueOf(uid);
		return url;
	}
	
	/**
	 * Base64 of the current user's ID, an "@" and a fixed suffix; e.g. ID 42 encodes the text
	 * "42@" followed by that suffix, so the key changes whenever UserManger's ID changes.
	 */
	public static String GetApiKey() {
		String nameAndPass = String.valueOf(UserManger.getInstance().getID());
		nameAndPass += "@";
		String encodeUrl = "";
		encodeUrl = Base64.encode((nameAndPass + "API_SECRET").getBytes());
		return encodeUrl;
	}

	/**
	 * Adds the key as one more /key:value path segment; each request URL built here except
	 * GetFaceUrl's passes through this last.
	 */
	public static String ApendApiKey(String strUrl) {
		String encodedUrl;
		encodedUrl = strUrl + "/key:";
		encodedUrl += GetApiKey();
		return encodedUrl;
	}

	// 上传头像
	public static boolean UploadFace(int carid, String filepath) {
		// Sends the file with no extra form fields; true only for an HTTP 200 reply whose JSON
		// isok is true, and any exception, such as a missing file or a timeout, yields false.
		String url = NetWorkUtil.HOST_SERVICE_HTTP + "uploadAvatar/uid:";
		url += carid;
		url = ApendApiKey(url);
		File file = new File(filepath);
		Map<String, String> par = new HashMap<String, String>();
		try {
			String data = uploadSubmit(url, par, file);
			return GetJsonBoolean(data, "isok");
		} catch (Exception e) {
			
		}
		return false;
	}
	
	// 以 multipart 方式上传文件
	static public String uploadSubmit(String url, Map<String, String> map, File file) throws Exception {
		// 超时设置
		HttpParams httpParameters = new BasicHttpParams();
		// Connect and socket reads both time out after 30 seconds; a fresh client is made for each
		// call, and the finally below shuts its connection manager down on success or exception.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		try {

		HttpPost httppost = new HttpPost(url);
		MultipartEntity mEntity = new MultipartEntity();
		// 参数
		if (map != null && !map.isEmpty()) {
			// Each map entry becomes a text part named by its key; a null or empty map adds none.
			Iterator<Entry<String, String>> iterator = map.entrySet().iterator();
			Entry<String, String> item;
			while (iterator.hasNext()) {
				item = iterator.next();
				mEntity.addPart(item.getKey(),new StringBody((String) item.getValue()));
			}
		}
		// The file always goes in a part named "File" labelled image/png, whatever its real type.
		mEntity.addPart("File", new FileBody(file, "image/png"));
		
		httppost.setEntity(mEntity);
		// 执行服务请求
		HttpResponse response = httpClient.execute(httppost);
		// 取得HTTP response
		int stateCode = response.getStatusLine().getStatusCode();
		StringBuffer sb = new StringBuffer();
		// Only a 200 reply is read, its lines joined without separators; any other status returns
		// an empty string, which GetJsonBoolean then reports as false.
		if (stateCode == HttpStatus.SC_OK) {
			HttpEntity resultEntity = response.getEntity();
			if (null != resultEntity) {
				InputStream is = resultEntity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String tempLine;
				try {
					while ((tempLine = br.readLine()) != null) {
						sb.append(tempLine);
					}
				} finally {
					br.close();
				}
			}
		}
		// The body is already consumed here, so aborting only releases the request before the
		// manager shuts down.
		httppost.abort();
		return sb.toString();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
	

	/**
	 * Parses responseStr as a JSON object and reads one boolean field; null input, text that is
	 * not a JSON object, or a missing key all give false, so callers cannot tell a refusal from a
	 * failure.
	 */
	private static boolean GetJsonBoolean(String responseStr, String paramString) {
		boolean json = false;
		if (responseStr != null) {
			try {
				JSONObject jj = new JSONObject(responseStr.toString());
				json = jj.getBoolean(paramString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}
	
	// ////////////////////// 用户关系相关 --- start
	
	// 修改昵称
	public static boolean ChangeNickName(int carid, String newnick) {
		String url, str;
		try {
			// The nickname is percent-encoded as GBK, with spaces becoming '+', because it sits
			// inside a URL path segment; if encoding fails, false is returned before any request.
			str = URLEncoder.encode(newnick, "gbk");
		} catch (UnsupportedEncodingException e1) {
			return false;
		}

		url = String.format("%ssetnickname/uid:%d/nickname:%s",
				NetWorkUtil.HOST_SERVICE_HTTP, carid, str);
		url = ApendApiKey(url);
		String data = CoreGetCitapi(url);
		return GetJsonBoolean(data, "isok");
	}

	// 修改密码
	public static boolean ChangePass(int carid, String newpass, String oldpass) {
		String url;
		// Both passwords go through Uri.encode, which percent-encodes as UTF-8 and escapes ':' and
		// '/', so a password cannot break the name:value segments.
		url = String.format("%ssetpwd/uid:%d/npass:%s/opass:%s",
				NetWorkUtil.HOST_SERVICE_HTTP, carid, Uri.encode(newpass), Uri.encode(oldpass));
		url = ApendApiKey(url);
		String data = CoreGetCitapi(url);
		return GetJsonBoolean(data, "isok");
	}
	
	// 删除好友
	public static boolean DelFriend(int carid, ArrayList<Integer> deletearray) {
		HttpURLConnection url_con = null;
		try {
			// Posts the ids as repeated form fields to the keyed delFriend URL with 5-second
			// connect and read timeouts; true only when the reply's isok is true.
			String url;
			url = String.format("%sdelFriend/uid:%d",
					NetWorkUtil.HOST_SERVICE_HTTP, carid);
			url = ApendApiKey(url);

			StringBuffer returnJson = new StringBuffer();
			StringBuffer params = new StringBuffer();
			// For ids 3 and 7 the body becomes delete%5B%5D=3&delete%5B%5D=7 because URLEncoder
			// escapes the brackets; the trailing '&' is cut next, and an empty list sends an empty
			// body.
			for (int i = 0; i < deletearray.size(); i++) {
				params.append(URLEncoder.encode("delete[]", "gbk"));
				params.append("=");
				params.append(String.format("%d", deletearray.get(i)));
				params.append("&");
			}
			if (params.length() > 0)
				params = params.deleteCharAt(params.length() - 1);
			URL Url = new URL(url);
			url_con = (HttpURLConnection) Url.openConnection();
			url_con.setRequestMethod("POST");
			url_con.setConnectTimeout(5000);

			url_con.setReadTimeout(5000);
			url_con.setDoOutput(true);
			byte[] b = params.toString().getBytes();
			url_con.getOutputStream().write(b, 0, b.length);
			url_con.getOutputStream().flush();
			url_con.getOutputStream().close();
			// Reading the input stream completes the exchange; an error status of 400 or above
			// throws IOException here and the method returns false.
			InputStream in = url_con.getInputStream();
			// 获取输入流
			BufferedReader rd = new BufferedReader(new InputStreamReader(in,
					"UTF-8"));
			// 通过循环逐行读取输入流中的内容
			String line;
			while ((line = rd.readLine()) != null) {
				returnJson.append(line);
			}
			final String responseContent = returnJson.toString();
			rd.close();
			in.close();
			JSONObject jj = new JSONObject(responseContent);
			return jj.getBoolean("isok");

		} catch (JSONException e) {
			return false;
		} catch (IOException e) {
			return false;
		} finally {
			// The connection is released on every path, including the JSON and IO failures above.
			if (url_con != null)
				url_con.disconnect();
		}
	}

	// 添加好友
	public static boolean AddFriend(int carid, int fid, String qq) {
		String url;
		String xname;
		try {
			// The qq text is GBK-encoded like a nickname and sent as the name segment beside the
			// friend's fid.
			xname = URLEncoder.encode(qq, "gbk");
		} catch (UnsupportedEncodingException e1) {
			return false;
		}
		url = String.format("%saddFriend/uid:%d/fid:%d/name:%s", NetWorkUtil.HOST_SERVICE_HTTP, carid, fid, xname);
		url = ApendApiKey(url);
		String data = CoreGetCitapi(url);
		return GetJsonBoolean(data, "isok");
	}
	
	// 检测用户是否存在
	public static boolean CheckUser(int carid) {
		String url;
		// True only when the getUser reply has isok true; a failed request also reads as false.
		url = String.format("%sgetUser/uid:%d",
				NetWorkUtil.HOST_SERVICE_HTTP, carid);
		url = ApendApiKey(url);
		String data = CoreGetCitapi(url);
		return GetJsonBoolean(data, "isok");
	}
	
	// 检测用户是否已经有头像啦？
	public static boolean CheckHasAvatar(int carid) {
		String url;
		url = String.format("%scheckAvatar/uid:%d",
				NetWorkUtil.HOST_SERVICE_HTTP, carid);
		url = ApendApiKey(url);
		String data = CoreGetCitapi(url);
		// The face flag is read only after isok is true, so the same reply text is parsed twice.
		if (GetJsonBoolean(data, "isok")) {
			return GetJsonBoolean(data, "face");
		}
		return false;
	}
	
	
	//  核心网络访问方法
	private static String CoreGetCitapi(String reqUrl) {
		try {
			// Issues a GET with 7-second connect and read timeouts and returns the body decoded as
			// UTF-8 with line breaks dropped; any IOException, including a malformed URL or a
			// timeout, prints a trace and returns null.
			URL localURL = new URL(reqUrl);
			
			URLConnection localURLConnection = localURL.openConnection();
			localURLConnection.setConnectTimeout(7000);
			localURLConnection.setReadTimeout(7000);
			if (localURLConnection != null) {
				InputStreamReader localInputStreamReader = new InputStreamReader(
						localURLConnection.getInputStream(),"UTF-8");
				BufferedReader localBufferedReader = new BufferedReader(
						localInputStreamReader);
				StringBuilder strData = new StringBuilder();
				String line;
				try {
					while ((line = localBufferedReader.readLine()) != null) {
						strData.append(line);
					}
					return strData.toString();
				} finally {
					localBufferedReader.close();
				}
			}
		} catch (IOException localIOException) {
			localIOException.printStackTrace();
		}
		return null;
	}
	
	// 下载好友列表
	public static boolean GetFriends(int uid, List friendsList, int utime) {
		String url = String.format("%sgetfriends/uid:%d/utime:%d", NetWorkUtil.HOST_SERVICE_HTTP, uid, utime);
		String reqUrl = ApendApiKey(url);
		String strData ;
		try
		{
			strData = CoreGetCitapi(reqUrl);
			// A null body means the request itself failed.
			if (strData == null)
				return false;
			// The reply must hold isok, count and objects keyed "0" to count-1, e.g. count 2 reads
			// keys "0" and "1"; a missing key or wrong type throws JSONException and returns
			// false, though entries added before the failure stay in the list.
			JSONObject jj = new JSONObject(strData);
			boolean bRet = jj.getBoolean("isok");
			if (!bRet)
				return false;
			int count = jj.getInt("count");
			
			// A zero count succeeds without touching the list.
			if (count==0)
				return true;
			
			if (friendsList == null )
				friendsList = new ArrayList<FriendInfo>();
			
			for (int i = 0; i < count; i++)
			{
				String strname = String.format("%d", i);
				JSONObject  jjj = jj.getJSONObject(strname);
				FriendInfo info = new FriendInfo();
				info.fid = jjj.getInt("frienduid");
				info.id = jjj.getInt("id");
				info.status = jjj.getInt("status");
				info.name = jjj.getString("friendname");
				info.utime = jjj.getInt("utime");
				// Entries are appended; the list is not cleared first, so items already in it
				// remain.
				friendsList.add(info);
			}
			return true;
		}catch (JSONException e)
		{
			e.printStackTrace();
			return false;
		}
	}
}
