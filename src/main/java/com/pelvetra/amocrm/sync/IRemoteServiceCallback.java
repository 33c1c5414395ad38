/*
 * Defines a binder callback interface that carries one int value, in the layout Android's AIDL
 * tool produces. Stub is the receiving side: it attaches itself under DESCRIPTOR and unpacks
 * incoming valueChanged transactions into calls on the implementation. asInterface returns the
 * local object when the binder lives in the same process, and otherwise wraps the binder in a
 * Proxy. Proxy writes the descriptor token and the value and sends them one-way, so the caller
 * does not wait for the receiver.
 */
package com.pelvetra.amocrm.sync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteServiceCallback extends IInterface {

    public void valueChanged(int value) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IRemoteServiceCallback {
        /**
         * Both sides must use exactly this token, because enforceInterface rejects any parcel that
         * was written with a different one.
         */
        private static final String DESCRIPTOR = "com.pelvetra.amocrm.sync.IRemoteServiceCallback";

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.pelvetra.amocrm.sync.IRemoteServiceCallback interface,
         * generating a proxy if needed.
         */
        public static IRemoteServiceCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from the same process returns its own implementation, so no marshalling
            // happens; a remote binder returns null here and needs the proxy below.
            if (((iin != null) && (iin instanceof IRemoteServiceCallback))) {
                return ((IRemoteServiceCallback) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query so that a client can check which
                // interface the binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_valueChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // The value is read in the same order Proxy.valueChanged writes it: the token
                    // first, then one int.
                    int _arg0;
                    _arg0 = data.readInt();
                    this.valueChanged(_arg0);
                    return true;
                }
            }
            // Any unknown code goes to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Defines the one transaction code that the stub switch and the proxy must agree on.
         */
        static final int TRANSACTION_valueChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);

        private static class Proxy implements IRemoteServiceCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void valueChanged(int value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(value);
                    // FLAG_ONEWAY with a null reply returns at once, so no result or remote
                    // exception comes back to the caller.
                    mRemote.transact(Stub.TRANSACTION_valueChanged, _data, null, FLAG_ONEWAY);
                } finally {
                    // The parcel goes back to the shared pool after the send or after a failed
                    // write.
                    _data.recycle();
                }
            }
        }
    }
}
