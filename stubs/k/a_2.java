// Stand-in for the ANet network library's binder interface that the shrunk build names k.a_2 (the
// connection RemoteNetwork returns for a request): a plain binder interface.
package k;

import android.os.IInterface;

public interface a_2 extends IInterface {
}
