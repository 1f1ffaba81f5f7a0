// Stand-in for the ANet network library's DefaultFinishEvent (anetwork.channel.aidl): the end of a
// request (status code and description) as parcelable data.
package anetwork.channel.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class DefaultFinishEvent implements Parcelable {
    int code;
    String desc;

    public DefaultFinishEvent(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getHttpCode() { return code; }

    public String getDesc() { return desc; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(code);
        out.writeString(desc);
    }

    public static final Creator<DefaultFinishEvent> CREATOR = new Creator<DefaultFinishEvent>() {
        public DefaultFinishEvent createFromParcel(Parcel in) { return new DefaultFinishEvent(in.readInt(), in.readString()); }

        public DefaultFinishEvent[] newArray(int size) { return new DefaultFinishEvent[size]; }
    };
}
