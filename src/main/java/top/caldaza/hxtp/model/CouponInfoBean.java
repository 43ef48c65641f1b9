/*
 * A coupon record that can be passed between Android components as a Parcelable. writeToParcel and
 * the Parcel constructor must handle the seven fields in the same order, so a field added to one
 * must be added to the other at the same place. The nullable canUseNum travels as a presence byte,
 * followed by an int only when present.
 */
package top.caldaza.hxtp.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CouponInfoBean implements Parcelable {
    public String cuEndTime;
    public String cuRandomId;
    public String cuStartTime;
    public String money;
    public Integer canUseNum;
    public String title;
    public String useStatus;

    protected CouponInfoBean(Parcel in) {
        cuEndTime = in.readString();
        cuRandomId = in.readString();
        cuStartTime = in.readString();
        money = in.readString();
        // A 0 byte means writeToParcel saw null and wrote no int; any other byte means an int
        // follows.
        if (in.readByte() == 0) {
            canUseNum = null;
        } else {
            canUseNum = in.readInt();
        }
        title = in.readString();
        useStatus = in.readString();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cuEndTime);
        dest.writeString(cuRandomId);
        dest.writeString(cuStartTime);
        dest.writeString(money);
        // For example, 3 is written as byte 1 then int 3, and null as byte 0 alone.
        if (canUseNum == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(canUseNum);
        }

        dest.writeString(title);
        dest.writeString(useStatus);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this static field to rebuild instances from a Parcel; newArray only allocates
     * an array of nulls.
     */
    public static final Creator<CouponInfoBean> CREATOR = new Creator<CouponInfoBean>() {
        @Override
        public CouponInfoBean createFromParcel(Parcel in) {
            return new CouponInfoBean(in);
        }

        @Override
        public CouponInfoBean[] newArray(int size) {
            return new CouponInfoBean[size];
        }
    };
}
