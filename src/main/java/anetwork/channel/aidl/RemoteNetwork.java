/*
 * Declares a three-method Binder interface for handing ParcelableRequest objects to another
 * process, with a stub a_2 that unpacks incoming transactions. Code 1 calls m and returns a
 * NetworkResponse by value, while codes 2 and 3 call f and j and send back only the binder of the
 * returned object. Requests are read with the same flag-then-object encoding used for Parcelables
 * in ParcelableNetworkListener.
 */
package anetwork.channel.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface RemoteNetwork extends IInterface
{
  public abstract NetworkResponse m(ParcelableRequest request);

  public abstract k.a_2 j(ParcelableRequest request)
    throws RemoteException;

  public abstract k.c_2 f(ParcelableRequest request, ParcelableNetworkListener listener)
    throws RemoteException;

  public static abstract class a_2 extends Binder
    implements RemoteNetwork
  {
    public a_2()
    {
      attachInterface(this, "anetwork.channel.aidl.RemoteNetwork");
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default:
        return super.onTransact(code, data, reply, flags);

      case 1598968902:
        reply.writeString("anetwork.channel.aidl.RemoteNetwork");

        return true;
      case 1:
        data.enforceInterface("anetwork.channel.aidl.RemoteNetwork");

        ParcelableRequest request = null;
        if (data.readInt() != 0)
        {
          request = (ParcelableRequest)ParcelableRequest.CREATOR.createFromParcel(data);
        }
        // A null response is encoded as a single 0 int; otherwise 1 precedes the serialized
        // response, which is written with flag 1 rather than the 0 used when arguments are
        // written.
        NetworkResponse response = m(request);
        reply.writeNoException();
        if (response != null)
        {
          reply.writeInt(1);
          response.writeToParcel(reply, 1);
        }
        else {
        	reply.writeInt(0);
        }
        return true;
      case 2:
        data.enforceInterface("anetwork.channel.aidl.RemoteNetwork");

        ParcelableRequest requestWithListener = null;
        if (data.readInt() != 0)
        {
          requestWithListener = ParcelableRequest.CREATOR.createFromParcel(data);
        }
        // The listener arrives as a strong binder and is wrapped through
        // ParcelableNetworkListener.a_2.a, which yields null for a null binder and the local
        // object when one is registered in this process.
        IInterface listenerResult = f(requestWithListener, ParcelableNetworkListener.a_2.a(data.readStrongBinder()));
        reply.writeNoException();
        reply.writeStrongBinder(listenerResult != null ? listenerResult.asBinder() : null);

        return true;
      // Code 3 falls out of the switch into the j call below; the other codes have already
      // returned.
      case 3:
      }
      data.enforceInterface("anetwork.channel.aidl.RemoteNetwork");

      ParcelableRequest request = null;
      if (data.readInt() != 0)
      {
        request = ParcelableRequest.CREATOR.createFromParcel(data);
      }
      IInterface result = j(request);
      reply.writeNoException();
      // Only the result's binder is returned, or null when j returns null.
      reply.writeStrongBinder(result != null ? result.asBinder() : null);

      return true;
    }

    public IBinder asBinder()
    {
      return this;
    }
  }
}
