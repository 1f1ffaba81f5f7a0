/*
 * Defines a Binder interface with five callbacks and the two halves that carry those calls between
 * processes. The stub a_2 turns an incoming transaction code into a call on the matching abstract
 * method. Its static a wraps any IBinder as a ParcelableNetworkListener, returning the local
 * object when one is registered in the same process and otherwise a proxy a_3. The proxy writes
 * the interface token and arguments into a Parcel, sends the matching code through transact, and
 * reads back the result, while the stub reads them in the same order. Both sides pair codes 1 to 5
 * with l, c, i, b and h, and that pairing and the argument order must stay in step for calls to
 * arrive intact.
 */
package anetwork.channel.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface ParcelableNetworkListener extends IInterface
{
  public abstract void c(DefaultFinishEvent event)
    throws RemoteException;

  public abstract void l(DefaultProgressEvent event)
    throws RemoteException;

  public abstract boolean i(int value, ParcelableHeader header)
    throws RemoteException;

  public abstract void b(c_2 callback)
    throws RemoteException;

  public abstract byte h()
    throws RemoteException;

  public static abstract class a_2 extends Binder
    implements ParcelableNetworkListener
  {
    public a_2()
    {
      // Registers this object under the descriptor so queryLocalInterface in a can find it and
      // skip the proxy for callers in the same process.
      attachInterface(this, "anetwork.channel.aidl.ParcelableNetworkListener");
    }

    /**
     * Returns null for a null binder, the local implementation when queryLocalInterface finds one
     * of this type, and otherwise a new a_3 proxy around the binder.
     */
    public static ParcelableNetworkListener a(IBinder binder)
    {
      if (binder == null)
      {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface("anetwork.channel.aidl.ParcelableNetworkListener");
      if ((localInterface != null) && ((localInterface instanceof ParcelableNetworkListener)))
      {
        return (ParcelableNetworkListener)localInterface;
      }

      return new a_3(binder);
    }

    public IBinder asBinder()
    {
      return this;
    }

    /**
     * Dispatches by code. Each known case checks the interface token with enforceInterface, reads
     * arguments in the order the proxy wrote them, calls the abstract method, then writes
     * no-exception followed by any return value. Unknown codes go to Binder's default handling.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default:
        return super.onTransact(code, data, reply, flags);
      // Answers a descriptor query with the interface name, without calling any listener method.
      case 1598968902:
        reply.writeString("anetwork.channel.aidl.ParcelableNetworkListener");

        return true;
      case 1:
        data.enforceInterface("anetwork.channel.aidl.ParcelableNetworkListener");

        DefaultProgressEvent progressEvent = null;
        // An int flag precedes each optional Parcelable: 0 means null was sent, and any other
        // value means the object follows and is rebuilt through its CREATOR.
        if (data.readInt() != 0)
        {
          progressEvent = (DefaultProgressEvent)DefaultProgressEvent.CREATOR.createFromParcel(data);
        }
        l(progressEvent);
        reply.writeNoException();

        return true;
      case 2:
        data.enforceInterface("anetwork.channel.aidl.ParcelableNetworkListener");

        DefaultFinishEvent finishEvent = null;
        if (data.readInt() != 0)
        {
          finishEvent = (DefaultFinishEvent)DefaultFinishEvent.CREATOR.createFromParcel(data);
        }
        c(finishEvent);
        reply.writeNoException();

        return true;
      case 3:
        data.enforceInterface("anetwork.channel.aidl.ParcelableNetworkListener");

        // The int argument is read before the header flag because the proxy's i writes it first;
        // swapping these reads would misparse the header.
        int value = data.readInt();

        ParcelableHeader header = null;
        if (data.readInt() != 0)
        {
          header = (ParcelableHeader)ParcelableHeader.CREATOR.createFromParcel(data);
        }
        boolean result = i(value, header);
        reply.writeNoException();
        // The boolean travels as an int, 1 for true and 0 for false, which the proxy reads back.
        int j = result ? 1 : 0;
        reply.writeInt(j);

        return true;
      case 4:
        data.enforceInterface("anetwork.channel.aidl.ParcelableNetworkListener");
        // The callback arrives as a strong binder and is turned back into a c_2 through c_2.a_2.a
        // before b is called.
        b(c_2.a_2.a(data.readStrongBinder()));

        reply.writeNoException();

        return true;
      // Code 5 has no body inside the switch, so it leaves the switch and runs the h call below;
      // every other code has already returned by this point.
      case 5:
      }
      data.enforceInterface("anetwork.channel.aidl.ParcelableNetworkListener");
      byte status = h();
      reply.writeNoException();
      reply.writeByte(status);

      return true;
    }

    /**
     * Client-side proxy that holds the remote binder in a and forwards each call as a transaction;
     * it keeps no other state.
     */
    private static class a_3
      implements ParcelableNetworkListener
    {
      private IBinder a;

      a_3(IBinder binder)
      {
        this.a = binder;
      }

      public IBinder asBinder()
      {
        return this.a;
      }

      public void l(DefaultProgressEvent event)
        throws RemoteException
      {
        // Both parcels are obtained from the pool and recycled in finally, so they are released
        // even when transact or readException throws.
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken("anetwork.channel.aidl.ParcelableNetworkListener");

          // Writes the 1/0 presence flag that the stub checks before reading the event; a null
          // event sends only the 0.
          if (event != null)
          {
            data.writeInt(1);
            event.writeToParcel(data, 0);
          }
          else {
        	  data.writeInt(0);
          }
          this.a.transact(1, data, reply, 0);
          // Throws here if the remote side wrote an exception into the reply instead of
          // writeNoException.
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void c(DefaultFinishEvent event)
        throws RemoteException
      {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken("anetwork.channel.aidl.ParcelableNetworkListener");

          if (event != null)
          {
            data.writeInt(1);
            event.writeToParcel(data, 0);
          }
          else {
        	  data.writeInt(0);
          }
          this.a.transact(2, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean i(int value, ParcelableHeader header)
        throws RemoteException
      {
        // Starts as true and becomes false only when the reply int is 0, so any nonzero reply,
        // such as the 1 written by the stub, yields true.
        boolean result = true;

        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken("anetwork.channel.aidl.ParcelableNetworkListener");
          data.writeInt(value);

          if (header != null)
          {
            data.writeInt(1);
            header.writeToParcel(data, 0);
          }
          else {
        	  data.writeInt(0);
          }
          this.a.transact(3, data, reply, 0);
          reply.readException();
          int i = reply.readInt();
          if (i == 0) {
        	  result = false;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void b(c_2 callback)
        throws RemoteException
      {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try
        {
          data.writeInterfaceToken("anetwork.channel.aidl.ParcelableNetworkListener");
          // Sends the callback's binder, or null when callback is null, so the stub can wrap it on
          // its side.
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);

          this.a.transact(4, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public byte h()
        throws RemoteException
      {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try
        {
          data.writeInterfaceToken("anetwork.channel.aidl.ParcelableNetworkListener");
          this.a.transact(5, data, reply, 0);
          reply.readException();

          // The byte is read after readException, matching the stub writing writeNoException
          // before writeByte.
          return reply.readByte();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
