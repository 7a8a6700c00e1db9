/*
 * Friend record that implements Parcelable, so it can be written to a Parcel and rebuilt from one.
 */
package cn.alvato.util;

import android.os.Parcel;
import android.os.Parcelable;

public  class FriendInfo  implements  Parcelable
{
	public int fid =0;
	public String name;
	public int id=0;
	public int status;
	public int utime;
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Field order here must match the reads in createFromParcel: fid, name, id, status, utime.
		dest.writeInt(fid);
		dest.writeString(name);
		dest.writeInt(id);
		dest.writeInt(status);
		dest.writeInt(utime);
	}
	public static final Parcelable.Creator<FriendInfo> CREATOR = new Parcelable.Creator<FriendInfo>() 
	{
		public FriendInfo createFromParcel(Parcel in) 
		{
			FriendInfo it = new FriendInfo();
			it.fid = in.readInt();
			it.name   = in.readString();
			it.id = in.readInt();
			it.status = in.readInt();
			it.utime = in.readInt();
			return it;
		}
		public FriendInfo[] newArray(int size) 
		{
			return new FriendInfo[size];
		}
	};
}
