/*
 * Builds request URLs for the car-service web API under HOST_SERVICE_HTTP, performs the calls and
 * turns each JSON reply into a boolean, a list or a number. Most endpoints put their arguments in
 * slash-separated name:value path segments. ApendApiKey then adds a /key: segment derived from the
 * current user's credentials. CoreGetCitapi fetches the body, and GetJsonBoolean reads its isok
 * flag. Avatar uploads go through uploadSubmit as a multipart POST, and DelFriend posts form data
 * over HttpURLConnection. Most failures are printed and reported as false, null, 0 or -1 instead
 * of thrown; uploadSubmit is the exception and passes its errors on.
 */
package cn.alvato.util;

import android.net.Uri;
import cn.alvato.user.UserManager;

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

public class NetWorkUtil {
	/**
	 * Base of each endpoint URL built here; endpoint names and their name:value segments are
	 * appended straight after it, so it keeps its trailing slash.
	 */
	public static final String HOST_SERVICE_HTTP = "http://www.carservice.example:82/citapi/";

    /**
     * Recovers the uid from a URL shaped like GetFaceUrl's by splitting on colons. A base with a
     * scheme and a port, plus the size: and uid: segments, gives exactly five pieces, and the last
     * one is the uid. The round-trip check rejects a last piece that is not the canonical text of
     * an int, so "007" or "+7" give 0. A non-number (caught NumberFormatException) or any other
     * piece count also gives 0.
     */
    public static int GetUidFromFaceUrl(String url) {
    	String[] strS = url.split(":");
    	try {
    		if(strS.length == 5 && strS[4].equalsIgnoreCase(String.valueOf(Integer.parseInt(strS[4])))) {
    			return Integer.parseInt(strS[4]);
    		}
    	} catch (NumberFormatException e) {
    	}
    	return 0;
    }
    
    /**
     * Middle-size avatar URL for a uid, e.g. uid "42" ends in getAvatar/size:middle/uid:42;
     * GetUidFromFaceUrl parses this shape back.
     */
    public static String GetFaceUrl(String uid) {
    	String strFaceUrl = HOST_SERVICE_HTTP +"getAvatar/size:middle/uid:";
    	return strFaceUrl + uid;
    }

    /**
     * Same shape as GetFaceUrl on the car avatar endpoint, with the same colon count, so
     * GetUidFromFaceUrl parses it too.
     */
    public static String GetCarFaceUrl(String uid) {
    	String strFaceUrl = HOST_SERVICE_HTTP +"getCarAvatar/size:middle/uid:";
    	return strFaceUrl + uid;
    }
    
    /**
     * Builds the request key as Base64 of username@password from the UserManager singleton, taking
     * bytes in the platform default charset. It is recomputed on every call, so it follows
     * whatever credentials are stored at that moment. E.g. name "a" and password "b" give "a@b",
     * which encodes to "YUBi".
     */
    public static String GetApiKey() {
    	String nameAndPass = UserManager.getInstance().GetUserName();
    	nameAndPass +="@";
		nameAndPass += UserManager.getInstance().GetPass(); 
		String encode64 = Base64.encode(nameAndPass.getBytes());
		return encode64;
    }
    
    /**
     * Adds the key as the final /key: segment, so every other segment must already be in the URL;
     * e.g. ".../uid:5" becomes ".../uid:5/key:YUBi".
     */
    public static String ApendApiKey(String url) {
    	String strRet = url;
    	strRet += "/key:";
    	strRet += GetApiKey();
    	return strRet;
    }
    
    /**
     * Sends the image at path as the multipart part named "File" with no text parameters and
     * returns the reply's isok flag. Any exception from uploadSubmit is printed and yields false.
     * A missing file is not an error here, because uploadSubmit then posts no file part at all.
     */
    public static boolean UploadFace(String uid, String path) {
    	String api = HOST_SERVICE_HTTP +"uploadAvatar/uid:";
    	api = ApendApiKey(api + uid);
    	File file = new File(path);
    	Map<String, String> param = new HashMap<String, String>();
    	boolean bRet = false;
    	String strRet;
		try {
			strRet = uploadSubmit(api,param,file,"File");
	    	bRet = GetJsonBoolean(strRet, "isok");

		} catch (Exception e) {
			e.printStackTrace();
			
		}
    	return bRet;
    }
    
    
    /**
     * Car-avatar counterpart of UploadFace; only the endpoint name differs.
     */
    public static boolean UploadCarFace(String uid, String path) {
    	String api = HOST_SERVICE_HTTP +"uploadCarAvatar/uid:";
    	api = ApendApiKey(api + uid);
    	File file = new File(path);
    	Map<String, String> param = new HashMap<String, String>();
    	boolean bRet = false;
    	String strRet;
		try {
			strRet = uploadSubmit(api,param,file,"File");
	    	bRet = GetJsonBoolean(strRet, "isok");

		} catch (Exception e) {
			e.printStackTrace();
			
		}
    	return bRet;
    }
    
    /**
     * Posts each param entry as a text part and the file, if it exists, as a part named fileName.
     * It uses a fresh client with 30-second connect and read timeouts. The body comes back with
     * line breaks dropped, but only for status 200; any other status yields an empty string, not
     * null. Exceptions reach the caller, while the finally block still shuts the client's
     * connection manager down.
     */
    public static String uploadSubmit(String url,Map<String, String> param,File file,String fileName)throws Exception {   
    	String returnvalue="" ;  
	      HttpParams httpParams = new BasicHttpParams();
		  HttpConnectionParams.setConnectionTimeout(httpParams,30000);
		  HttpConnectionParams.setSoTimeout(httpParams,30000);
	    	HttpClient httpClient = new DefaultHttpClient(httpParams);
	    	try {
	    	HttpPost post = new HttpPost(url);
	        MultipartEntity entity = new MultipartEntity();
	        //参数  
	        if(param!=null && !param.isEmpty()){
		        Iterator iterator = param.entrySet().iterator();  
		        while(iterator.hasNext()){  
		        	Map.Entry<String, String> entry = (Entry<String, String>) iterator.next();  
		              entity.addPart(entry.getKey(), new StringBody(entry.getValue()));  
		        }  
	        }
	          
	        //图片参数  
	        if(file!=null && file.exists()){
	        	// The part is labelled image/png whatever format the file really has.
	        	String mime_type = "image/png";
	              FileBody fileBody = new FileBody(file,mime_type);
	              entity.addPart(fileName, fileBody);    
	        }
	          
	        post.setEntity(entity);  
	          
	        HttpResponse response = httpClient.execute(post);  
	        int stateCode = response.getStatusLine().getStatusCode();  
	        StringBuffer sb = new StringBuffer();
	          
	        if (stateCode == HttpStatus.SC_OK) {  
	              HttpEntity result = response.getEntity();  
	              if (result != null) {  
	                  InputStream is = result.getContent();  
	                  BufferedReader br = new BufferedReader(  
	                          new InputStreamReader(is));  
	                  String tempLine;  
	                  while ((tempLine = br.readLine()) != null) {  
	                      sb.append(tempLine);  
	                  }  
	              }  
	          }  
	          
	        // Reached only after the body has been fully read, so aborting the request here loses
	        // no response data.
	        post.abort();
	        
	        returnvalue = sb.toString();
	    	} finally {
	    		httpClient.getConnectionManager().shutdown();
	    	}
	          
	        return returnvalue;  
	    }   
 
    
    
    /**
     * Fetches objUrl with 7-second connect and read timeouts and returns the body in the platform
     * default charset with line breaks dropped. A malformed URL is an IOException too, so every
     * I/O failure prints its trace and returns null; callers must check for null.
     */
    static public String GetData(String objUrl) {
    	String strResult = null;
    	try {
			URL localURL = new URL(objUrl); //这里其实就是访问一个网址，例如www.baidu.com
			
			URLConnection localURLConnection = localURL.openConnection(); 
			localURLConnection.setConnectTimeout(7000); 
			localURLConnection.setReadTimeout(7000);	
			
			if(localURLConnection!=null) { 
				InputStream  objIS = localURLConnection.getInputStream();
				InputStreamReader localInputStreamReader = new InputStreamReader(objIS);
				BufferedReader localBufferedReader = new BufferedReader(localInputStreamReader);
				try {
				StringBuilder strData = new StringBuilder(); 
				String line=null; 
				 
				while ((line = localBufferedReader.readLine()) != null) { 
					strData.append(line); 
				} 
				strResult = strData.toString();
				} finally {
					localBufferedReader.close();
				}
			} 
		} catch (IOException localIOException) { 
			localIOException.printStackTrace(); 
		} 
		return strResult;
	}
    
    /**
     * Same fetch as GetData, but decodes with charSet when one is given and with the platform
     * default for null; every caller in this class passes "UTF-8". An unknown charset name
     * surfaces as an UnsupportedEncodingException, an IOException, and so also ends in null.
     */
    static public String CoreGetCitapi(String objUrl,String charSet) {
    	String strResult = null;
    	try {
			URL localURL = new URL(objUrl); //这里其实就是访问一个网址，例如www.baidu.com
			
			URLConnection localURLConnection = localURL.openConnection(); 
			localURLConnection.setConnectTimeout(7000); 
			localURLConnection.setReadTimeout(7000);	
			
			if(localURLConnection!=null) { 
				InputStreamReader localInputStreamReader = null;
				if(charSet==null)
					localInputStreamReader = new InputStreamReader(localURLConnection.getInputStream());
				else
					localInputStreamReader = new InputStreamReader(localURLConnection.getInputStream(),charSet);
				
				BufferedReader localBufferedReader = new BufferedReader(localInputStreamReader);
				try {
				StringBuilder strData = new StringBuilder(); 
				String line=null; 
				 
				while ((line = localBufferedReader.readLine()) != null) { 
					strData.append(line); 
				} 
				strResult = strData.toString();
				} finally {
					localBufferedReader.close();
				}
			} 
		} catch (IOException localIOException) { 
			localIOException.printStackTrace(); 
		} 
		return strResult;
	}
    
    /**
     * Parses strData as a JSON object and reads the boolean field name. A null body, unparsable
     * JSON, a missing field or a non-boolean value all give false, so false does not tell a
     * refused request from a failed one.
     */
    private static boolean GetJsonBoolean(String strData,String name) {
       	boolean bRet = false;
   	if(strData!=null) {
   		try {
	    		JSONObject json = new JSONObject(strData.toString());		    
	    		bRet = json.getBoolean(name);
   		} catch (JSONException e) {
   			e.printStackTrace();
   		}
   	}
   	return bRet;
    }
    
    /**
     * The nickname is percent-encoded as GBK for the path, while the reply is decoded as UTF-8. If
     * GBK is unavailable, it returns false before any request. E.g. uid "7" and nickname "a b"
     * give setnickname/uid:7/nickname:a+b followed by the key segment.
     */
    static public boolean ChangeNickName(String uid,String nickName) {
    	boolean bRet = false;
    	String c = null;
    	try {
			c = URLEncoder.encode(nickName,"gbk");
		} catch (UnsupportedEncodingException e) {
			return bRet;
		}
    	String url = String.format("%ssetnickname/uid:%s/nickname:%s",HOST_SERVICE_HTTP,uid,c);
    	
    	String url1 = ApendApiKey(url);
    	String strRet = CoreGetCitapi(url1,"UTF-8");
    	bRet = GetJsonBoolean(strRet, "isok");
    	return bRet;
    }
    
    /**
     * Both passwords go through Uri.encode (UTF-8, space as %20) instead of the GBK URLEncoder
     * used for names. The key segment is built from the password stored in UserManager, not from
     * newpwd.
     */
    static public boolean ChangePass(String uid,String newpwd,String oldpwd) {
    	String url = String.format("%ssetpwd/uid:%s/npass:%s/opass:%s",HOST_SERVICE_HTTP,uid,Uri.encode(newpwd),Uri.encode(oldpwd));
    	String url1 = ApendApiKey(url);
    	String strRet = CoreGetCitapi(url1,"UTF-8");
    	boolean bRet = GetJsonBoolean(strRet, "isok");
    	return bRet;
    }
    
	/**
	 * Posts the ids as a form body of repeated delete[] fields to delFriend with 5-second timeouts
	 * and returns the reply's isok. E.g. fids [3, 8] give delete%5B%5D=3&delete%5B%5D=8. An empty
	 * list posts an empty body. JSON and IO failures return false, and the connection is
	 * disconnected in finally either way.
	 */
	public static boolean DelFriend(int uid, ArrayList<Integer> fids) {
	    String reqUrl = String.format("%sdelFriend/uid:%d", HOST_SERVICE_HTTP, uid);
	    reqUrl = ApendApiKey(reqUrl);
	    HttpURLConnection url_con = null;
	    try {
	        StringBuffer params = new StringBuffer();          
	    	for(int i=0; i<fids.size(); ++i) {
	    		params.append(URLEncoder.encode("delete[]", "gbk"));
	            params.append("=");
	            params.append(String.format("%d", fids.get(i)));
	            params.append("&");     
	    	}
	    	// Drops the trailing & left by the loop; skipped for an empty list so nothing is
	    	// deleted from an empty buffer.
	    	if (params.length() > 0) {
	            params = params.deleteCharAt(params.length() - 1);
	        }
	
	    	URL url = new URL(reqUrl);
	        url_con = (HttpURLConnection) url.openConnection();
	        url_con.setRequestMethod("POST");
	        url_con.setConnectTimeout(5000);//这个是设置url_con的超时时间
	        url_con.setReadTimeout(5000);//这个是设置从输入流读取返回内容的超时时间
	        url_con.setDoOutput(true);
	        // Every character in the body is ASCII after encoding, so the default charset does not
	        // change these bytes.
	        byte[] b = params.toString().getBytes();
	        url_con.getOutputStream().write(b, 0, b.length);
	        url_con.getOutputStream().flush();
	        url_con.getOutputStream().close();
	        InputStream in = url_con.getInputStream();
	        BufferedReader rd = new BufferedReader(
	        new InputStreamReader(in, "UTF-8"));
	        StringBuffer tempStr = new StringBuffer();
	        String line;
	        while ((line = rd.readLine()) != null) {
	            tempStr.append(line);
	        }
	        String responseContent = tempStr.toString();
	        rd.close();
	        in.close();
	        JSONObject json = new JSONObject(responseContent);
	        return json.getBoolean("isok");
	    } catch (JSONException e) {
	        e.printStackTrace();
	       
	    } catch (IOException e) {
	        e.printStackTrace();
	       
	    } finally {
	        if (url_con != null) {
	            url_con.disconnect();
	        }
	    }
	    
	    return false;
	}
	
	/**
	 * Works like ChangeNickName: the name is GBK percent-encoded into the addFriend path after uid
	 * and fid, the reply is decoded as UTF-8, and its isok is returned.
	 */
	static public boolean AddFriend(int uid,int fid,String name) {
		
		String c = null;
	    try {
	    	c = URLEncoder.encode(name,"gbk");
	    } catch (UnsupportedEncodingException e) {
	    	return false;
	    }
	    	
	    String url = String.format("%saddFriend/uid:%d/fid:%d/name:%s", HOST_SERVICE_HTTP, uid, fid, c);
	    	
	    String url1 = ApendApiKey(url);
	    String strRet = CoreGetCitapi(url1,"UTF-8");
	    boolean bRet = GetJsonBoolean(strRet, "isok");
    	return bRet;
	}
    /**
     * True only when getUser for this id answers isok true; a network or parse failure also gives
     * false.
     */
    static public boolean CheckUser(int carid) {
    	String url = String.format("%sgetUser/uid:%d",HOST_SERVICE_HTTP,carid);
    	String url1 = ApendApiKey(url);
    	String strRet = CoreGetCitapi(url1,"UTF-8");
    	boolean bRet = GetJsonBoolean(strRet, "isok");
    	return bRet;
    }    
    
    
    /**
     * Answers in two steps: isok must be true, and then the face field decides. The same body is
     * parsed twice, and a reply with isok true but no boolean face field gives false.
     */
    static public boolean CheckHasAvatar(int carid) {
    	String url = String.format("%scheckAvatar/uid:%d",HOST_SERVICE_HTTP,carid);
    	String url1 = ApendApiKey(url);
    	String strRet = CoreGetCitapi(url1,"UTF-8");
    	boolean bRet = GetJsonBoolean(strRet, "isok");
    	if(bRet==true) {
    		bRet = GetJsonBoolean(strRet, "face");    		
    	}
    	return bRet;
    }    
    //utime上次获取好友的时间，时间戳
    static public boolean GetFriends(int carid, List friends, int utime) {
    	// Asks getfriends for entries relative to utime and appends one FriendInfo per entry to
    	// friends. It returns true for count 0 without touching the list. A null body, isok false
    	// or any JSON error gives false, and entries parsed before the error stay in the list.
    	String url = String.format("%sgetfriends/uid:%d/utime:%d",HOST_SERVICE_HTTP,carid, utime);
    	String url1 = ApendApiKey(url);
    	try {
	    	String strRet = CoreGetCitapi(url1,"UTF-8");
	    	if(strRet==null) {
	    		return false;
	    	}
			JSONObject json = new JSONObject(strRet);
			boolean bRet = json.getBoolean("isok");
			if(!bRet) {
				return false;
			}
			int len = json.getInt("count");
			if(len==0)	return true;
			if(friends==null)	friends = new ArrayList();
			
			for(int i=0;i<len;++i) {
				// Entries are keyed by their decimal index instead of forming a JSON array, e.g.
				// "2" for the third friend.
				String strname = String.format("%d",i);
				JSONObject jsonTmp = json.getJSONObject(strname);
				FriendInfo info = new FriendInfo();
				info.fid = jsonTmp.getInt("frienduid");
				info.id = jsonTmp.getInt("id");
				info.status = jsonTmp.getInt("status");
				info.name = jsonTmp.getString("friendname");
				info.utime = jsonTmp.getInt("utime");
				friends.add(info);
			}
			
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
    }  
    
	/**
	 * Asks getVersion for packageName without a key segment and returns the version field parsed
	 * as a double, e.g. {"isok":true,"version":"1.2"} gives 1.2. It returns -1 when isok is false,
	 * version is absent, the request fails or the JSON is invalid. A version text that is not a
	 * number throws NumberFormatException to the caller.
	 */
	static public double GetVersion(String packageName) {
    	String url1 = String.format("%s%s",HOST_SERVICE_HTTP,"getVersion/packagename:"+packageName);
		try {
			URL localURL = new URL(url1); //这里其实就是访问一个网址，例如www.baidu.com
			
			URLConnection localURLConnection = localURL.openConnection(); 
			localURLConnection.setConnectTimeout(7000); 
			localURLConnection.setReadTimeout(7000);	
			
			if(localURLConnection!=null) { 
				InputStreamReader localInputStreamReader = new InputStreamReader(localURLConnection.getInputStream(),"UTF-8");
				try {
				BufferedReader localBufferedReader = new BufferedReader(localInputStreamReader);
				StringBuilder strData = new StringBuilder(); 
				 
				String line=null; 
				while ((line = localBufferedReader.readLine()) != null) { 
					strData.append(line); 
				} 
				String json = strData.toString();
				if(json==null) {
					localInputStreamReader.close();
					return -1;
				}
				JSONObject obj = new JSONObject(json);
				if(obj.getBoolean("isok") && obj.has("version")) {
					return Double.parseDouble(obj.getString("version"));
				}
				} finally {
					localInputStreamReader.close();
				}
			} 
		} catch (IOException localIOException) { 
			localIOException.printStackTrace(); 
		} catch (JSONException e1) {
			e1.printStackTrace();
		} 
		
		return -1;
	}


};
