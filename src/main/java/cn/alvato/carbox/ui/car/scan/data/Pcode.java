package cn.alvato.carbox.ui.car.scan.data;

import android.content.Context;

import cn.alvato.carbox.data.Constant;
import cn.alvato.user.UserManager;
import cn.alvato.util.NetWorkUtil;

/**
 * The car's fault codes.
 */
public class Pcode {

	/**
	 * Asks the server for the car's OBD information (command 3000, "获取obd信息"). The reply is
	 * JSON: "code" (absent or 0 when ok) and "result", an array of {pcode, brand, codeTitle,
	 * description}. Null when the request fails. Blocks, so it is called off the main thread.
	 */
	public String getPCode(Context context) {
		String strUrl = String.format("%scmd=%d&identifier=%s", Constant.JAVA_SERVICE_HTTP,
				Constant.JAVA_CMD_OBDINFO, UserManager.getInstance().GetUserName4Push());
		return NetWorkUtil.CoreGetCitapi(strUrl, "UTF-8");
	}
}
