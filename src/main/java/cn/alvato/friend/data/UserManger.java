/*
 * Lazily created singleton that reports the current user's numeric id, nickname and address by
 * reading them from the user manager and the application.
 */
package cn.alvato.friend.data;

import android.text.TextUtils;

import cn.alvato.carbox.CarBoxApp;
import cn.alvato.user.UserManager;

import org.gl.android.utils.Lg;

public final class UserManger {

    private static UserManger mUserManger;

    private UserManger() {
    }

    public synchronized static UserManger getInstance() {
        if (mUserManger == null) {
            mUserManger = new UserManger();
        }

        return mUserManger;
    }

    /**
     * An empty or non-digit id logs an error and yields 0. A digit string too large for int makes
     * parseInt throw.
     */
    public int getID() {
        String id = UserManager.getInstance().GetUserName4Push();
        if (TextUtils.isEmpty(id) || !TextUtils.isDigitsOnly(id)) {
            Lg.e(this, "getID is null or not num");
            return 0;
        }

        return Integer.parseInt(id);
    }

    public String getName() {
        return UserManager.getInstance().GetNickName();
    }

    public String getAddress() {
        return CarBoxApp.currentLocalAddress;
    }

}
