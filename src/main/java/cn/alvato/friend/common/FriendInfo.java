/*
 * Friend record that can be passed between processes or components as a Parcelable. writeToParcel
 * writes fid, name, id, status and utime in that order, and CREATOR reads them back in the same
 * order. Any field that is added or moved must change both sides together.
 */
package cn.alvato.friend.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 朋友
 *
 */
public class FriendInfo implements Parcelable {
    public int fid;
    public String name;
    public int id;
    public int status;
    public int utime;

    public static final Creator<FriendInfo> CREATOR = new Creator<FriendInfo>() {
        @Override
        public FriendInfo createFromParcel(Parcel parcel) {
            FriendInfo friendInfo = new FriendInfo();
            friendInfo.fid = parcel.readInt();
            friendInfo.name = parcel.readString();
            friendInfo.id = parcel.readInt();
            friendInfo.status = parcel.readInt();
            friendInfo.utime = parcel.readInt();
            return friendInfo;
        }

        @Override
        public FriendInfo[] newArray(int size) {
            return new FriendInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(fid);
        parcel.writeString(name);
        parcel.writeInt(id);
        parcel.writeInt(status);
        parcel.writeInt(utime);
    }
}
