// Stand-in for the ANet network library's binder interface that the shrunk build names k.c_2 (the
// future RemoteNetwork returns for an asynchronous request): a plain binder interface.
package k;

import android.os.IInterface;

public interface c_2 extends IInterface {
}
