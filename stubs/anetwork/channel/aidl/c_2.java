// Stand-in for the ANet network library's binder interface that the shrunk build names c_2 (the
// response body stream handed to a listener): only the binder plumbing the code calls.
package anetwork.channel.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface c_2 extends IInterface {

    abstract class a_2 extends Binder implements c_2 {
        static final String DESCRIPTOR = "anetwork.channel.aidl.ParcelableInputStream";

        public a_2() {
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        /** The local object when the binder lives in this process, else a proxy holding it. */
        public static c_2 a(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof c_2) {
                return (c_2) local;
            }
            return () -> binder;
        }
    }
}
