// Stand-in for the ANet network library's ParcelableHeader (anetwork.channel.aidl): a response code
// and its header fields as parcelable data.
package anetwork.channel.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class ParcelableHeader implements Parcelable {
    int responseCode;
    Map<String, String> header;

    public ParcelableHeader(int responseCode, Map<String, String> header) {
        this.responseCode = responseCode;
        this.header = header;
    }

    public int getResponseCode() { return responseCode; }

    public Map<String, String> getHeader() { return header; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(responseCode);
        out.writeMap(header);
    }

    public static final Creator<ParcelableHeader> CREATOR = new Creator<ParcelableHeader>() {
        public ParcelableHeader createFromParcel(Parcel in) {
            int code = in.readInt();
            Map<String, String> header = new HashMap<>();
            in.readMap(header, ParcelableHeader.class.getClassLoader());
            return new ParcelableHeader(code, header);
        }

        public ParcelableHeader[] newArray(int size) { return new ParcelableHeader[size]; }
    };
}
