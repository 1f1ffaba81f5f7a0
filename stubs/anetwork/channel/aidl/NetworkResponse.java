// Stand-in for the ANet network library's NetworkResponse (anetwork.channel.aidl): the status code,
// description and body of a finished request as parcelable data.
package anetwork.channel.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class NetworkResponse implements Parcelable {
    int statusCode;
    String desc;
    byte[] bytedata;

    public NetworkResponse(int statusCode, String desc, byte[] bytedata) {
        this.statusCode = statusCode;
        this.desc = desc;
        this.bytedata = bytedata;
    }

    public int getStatusCode() { return statusCode; }

    public String getDesc() { return desc; }

    public byte[] getBytedata() { return bytedata; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(statusCode);
        out.writeString(desc);
        out.writeByteArray(bytedata);
    }

    public static final Creator<NetworkResponse> CREATOR = new Creator<NetworkResponse>() {
        public NetworkResponse createFromParcel(Parcel in) { return new NetworkResponse(in.readInt(), in.readString(), in.createByteArray()); }

        public NetworkResponse[] newArray(int size) { return new NetworkResponse[size]; }
    };
}
