// Stand-in for the ANet network library's ParcelableRequest (anetwork.channel.aidl): a request's
// url, method, headers and body as parcelable data.
package anetwork.channel.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class ParcelableRequest implements Parcelable {
    public String url;
    public String method;
    public Map<String, String> headers;
    public byte[] body;

    public ParcelableRequest(String url, String method, Map<String, String> headers, byte[] body) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.body = body;
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(method);
        out.writeMap(headers);
        out.writeByteArray(body);
    }

    public static final Creator<ParcelableRequest> CREATOR = new Creator<ParcelableRequest>() {
        public ParcelableRequest createFromParcel(Parcel in) {
            String url = in.readString();
            String method = in.readString();
            Map<String, String> headers = new HashMap<>();
            in.readMap(headers, ParcelableRequest.class.getClassLoader());
            return new ParcelableRequest(url, method, headers, in.createByteArray());
        }

        public ParcelableRequest[] newArray(int size) { return new ParcelableRequest[size]; }
    };
}
