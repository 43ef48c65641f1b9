/*
 * A Parcelable record of a receiver and the collection involved, so it can be handed between
 * Android components. writeToParcel writes the ten string fields and the Parcel constructor reads
 * them back in exactly the same order. Reordering, adding or removing a field on one side only
 * would shift every later field into the wrong member. Since every field is a String, writeString
 * and readString carry nulls, and no presence flags are needed.
 */
package top.caldaza.hxtp.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DoneeDetailBean implements Parcelable {
    public String ciCover;
    public String ciName;
    public String collectionName;
    public String doneeBlockChainAddress;
    public String doneeId;
    public String doneeName;
    public String doneePhone;
    public String increaseCharge;
    public String indexImage;
    public String orderId;

    /**
     * Reads in write order, ciCover first and orderId last. Reading one field early would, for
     * example, give ciName the value of ciCover.
     */
    protected DoneeDetailBean(Parcel in) {
        ciCover = in.readString();
        ciName = in.readString();
        collectionName = in.readString();
        doneeBlockChainAddress = in.readString();
        doneeId = in.readString();
        doneeName = in.readString();
        doneePhone = in.readString();
        increaseCharge = in.readString();
        indexImage = in.readString();
        orderId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ciCover);
        dest.writeString(ciName);
        dest.writeString(collectionName);
        dest.writeString(doneeBlockChainAddress);
        dest.writeString(doneeId);
        dest.writeString(doneeName);
        dest.writeString(doneePhone);
        dest.writeString(increaseCharge);
        dest.writeString(indexImage);
        dest.writeString(orderId);

    }

    /**
     * Returns 0 because the object holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field to recreate instances; createFromParcel delegates to the
     * Parcel constructor.
     */
    public static final Creator<DoneeDetailBean> CREATOR = new Creator<DoneeDetailBean>() {
        @Override
        public DoneeDetailBean createFromParcel(Parcel in) {
            return new DoneeDetailBean(in);
        }

        @Override
        public DoneeDetailBean[] newArray(int size) {
            return new DoneeDetailBean[size];
        }
    };
}
