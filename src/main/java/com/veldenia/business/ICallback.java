/*
 * Defines a four-method callback that can be invoked across processes over Binder. An implementer
 * extends CallbackStub, whose onTransact unpacks each incoming parcel and calls the matching
 * method. A caller in another process gets a CallbackProxy from asInterface, whose methods pack
 * their arguments into a parcel and send it with transact. Both sides must agree on DESCRIPTOR, on
 * the transaction codes and on the order in which each method's arguments are written and read.
 */
package com.veldenia.business;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICallback extends IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class CallbackStub extends Binder implements ICallback {
        /**
         * The interface token is written first into every call parcel and checked on receipt, so a
         * peer built with a different value is rejected.
         */
        private static final String DESCRIPTOR = "com.veldenia.business.ICallback";

        /** Construct the stub at attach it to the interface. */
        public CallbackStub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
            // callers in the same process skip parceling entirely.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.veldenia.business.ICallback interface,
         * generating a proxy if needed.
         */
        public static ICallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // This is non-null only when the binder lives in this process; then the object itself
            // is returned and calls are direct Java calls. Otherwise a proxy is returned that
            // forwards each call across processes.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICallback))) {
                return ((ICallback) iin);
            }
            return new CallbackProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with this interface's token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onFinished: {
                    // Throws SecurityException if the parcel's leading token is not DESCRIPTOR, so
                    // parcels meant for other interfaces are rejected before anything is read.
                    data.enforceInterface(DESCRIPTOR);
                    this.onFinished();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    float _arg0;
                    // Reads the float, then the long, then the int, in exactly the order
                    // CallbackProxy.onProgress writes them; changing the order on either side
                    // misreads the values.
                    _arg0 = data.readFloat();
                    long _arg1;
                    _arg1 = data.readLong();
                    int _arg2;
                    _arg2 = data.readInt();
                    this.onProgress(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.onMessage(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDetail: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    this.onDetail(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class CallbackProxy implements ICallback {
            private IBinder mRemote;

            CallbackProxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onFinished() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a blocking two-way call: the caller waits until the
                    // remote onFinished returns, and readException rethrows any exception the
                    // remote side reported.
                    mRemote.transact(CallbackStub.TRANSACTION_onFinished, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Parcels come from a shared pool, and finally returns them even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onProgress(float downloaded, long badSize, int status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeFloat(downloaded);
                    _data.writeLong(badSize);
                    _data.writeInt(status);
                    mRemote.transact(CallbackStub.TRANSACTION_onProgress, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onMessage(String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(message);
                    mRemote.transact(CallbackStub.TRANSACTION_onMessage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onDetail(String tag, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(tag);
                    _data.writeString(message);
                    mRemote.transact(CallbackStub.TRANSACTION_onDetail, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

        /**
         * Each code is FIRST_CALL_TRANSACTION plus a fixed offset and must be identical in every
         * process that uses this interface.
         */
        static final int TRANSACTION_onFinished = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onProgress = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onMessage = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onDetail = (IBinder.FIRST_CALL_TRANSACTION + 3);
    }

    void onFinished() throws RemoteException;

    void onProgress(float downloaded, long badSize, int status) throws RemoteException;

    void onMessage(String message) throws RemoteException;

    void onDetail(String TAG, String message) throws RemoteException;
}
