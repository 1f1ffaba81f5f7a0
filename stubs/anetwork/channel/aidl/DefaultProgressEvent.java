// Stand-in for the ANet network library's DefaultProgressEvent (anetwork.channel.aidl): one received
// chunk of a response body (index, total size, bytes) as parcelable data.
package anetwork.channel.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class DefaultProgressEvent implements Parcelable {
    int index;
    int total;
    byte[] bytedata;

    public DefaultProgressEvent(int index, int total, byte[] bytedata) {
        this.index = index;
        this.total = total;
        this.bytedata = bytedata;
    }

    public int getIndex() { return index; }

    public int getTotal() { return total; }

    public byte[] getBytedata() { return bytedata; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(index);
        out.writeInt(total);
        out.writeByteArray(bytedata);
    }

    public static final Creator<DefaultProgressEvent> CREATOR = new Creator<DefaultProgressEvent>() {
        public DefaultProgressEvent createFromParcel(Parcel in) { return new DefaultProgressEvent(in.readInt(), in.readInt(), in.createByteArray()); }

        public DefaultProgressEvent[] newArray(int size) { return new DefaultProgressEvent[size]; }
    };
}
