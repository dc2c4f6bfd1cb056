/*
 * Defines a Binder IPC contract for a service with connection, lookup, session and data-transfer
 * calls, plus the client and server plumbing for it. Callers get an instance through
 * Stub.asInterface, which returns the local Stub when caller and service share a process and
 * otherwise wraps the IBinder in a Proxy. Proxy writes each call into a Parcel headed by the
 * interface token and sends it under a transaction code, then reads back an exception header and
 * the result. Stub.onTransact reverses this: it checks the token, reads the arguments in the same
 * order, calls the implementation and writes the reply. Both sides must agree on codes and field
 * order.
 */
package com.seldanix.service_client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICastLinkerServiceProxy extends IInterface
{
	/**
	 * Returns a binder the service exposes; across processes it travels as a strong binder
	 * reference, so the caller receives a live handle to a remote object.
	 */
	public IBinder getServiceBinder() throws RemoteException;
	
	public void init() throws RemoteException;
	
	public String getInfo() throws RemoteException;
	
	public boolean isConnected() throws RemoteException;
	
	public void disconnect() throws RemoteException;
	
	public String lookup(String info) throws RemoteException;
	
	/**
	 * The whole array is marshalled regardless of offset and size, which travel as separate ints
	 * for the service to interpret.
	 */
	public void sendData(String sid, byte[] info, int offset, int size) throws RemoteException;
	/**
	 * The service's copy of the array is written back into info after the call, so the caller sees
	 * what the service put into it, and the int result is returned alongside.
	 */
	public int receiveData(String sid, byte[] info, int offset, int size) throws RemoteException;
	
	public void endSession(String info) throws RemoteException;
	public void startSession(String info) throws RemoteException;
	
	/**
	 * Server-side base: a subclass implements the interface methods, and Binder dispatches
	 * incoming transactions to them through onTransact.
	 */
	public static abstract class Stub extends Binder implements ICastLinkerServiceProxy
	{
        private static class Proxy implements ICastLinkerServiceProxy
        {
            private IBinder binder;

            Proxy(IBinder remote)
            {
            	this.binder = remote;
            }
            
            public IBinder asBinder()
            {
                return this.binder;
            }

            /**
             * Must equal Stub.DESCRIPTOR, because the receiving side's enforceInterface compares
             * this token and rejects the call on a mismatch.
             */
            public static final String DESCRIPTOR = "com.seldanix.service_client.ICastLinkerServiceProxy";

            public IBinder getServiceBinder() throws android.os.RemoteException
            {
                // Parcels come from a shared pool; the finally block recycles both even when
                // transact or readException throws, so none is lost from the pool.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                
                IBinder _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a two-way call that waits for onTransact on the other side
                    // to fill _reply.
                    binder.transact(Stub.TRANSACTION_getServiceBinder, _data, _reply, 0);
                    // The exception header precedes any result, so it must be read first; it
                    // rethrows here any exception the remote side recorded in the reply.
                    _reply.readException();
                    _result = _reply.readStrongBinder();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                
                return _result;
            }
            
            public void init() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    binder.transact(Stub.TRANSACTION_init, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            public String getInfo() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    binder.transact(Stub.TRANSACTION_getInfo, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean isConnected() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    binder.transact(Stub.TRANSACTION_isConnected, _data, _reply, 0);
                    _reply.readException();
                    // Booleans travel as ints, with nonzero meaning true, matching the 1 or 0
                    // written by onTransact.
                    _result = _reply.readInt() != 0;
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void disconnect() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    binder.transact(Stub.TRANSACTION_disconnect, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            public String lookup(String info) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(info);
                    binder.transact(Stub.TRANSACTION_lookup, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            
            public void sendData(String sid, byte[] info, int offset, int size) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    // sid
                    _data.writeString(sid);

                    // info
                    _data.writeByteArray(info);
        
                    // offset and size follow the array, in the order onTransact reads them back.
                    _data.writeInt(offset);
                    _data.writeInt(size);

                    binder.transact(Stub.TRANSACTION_sendData, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            public int receiveData(String sid, byte[] info, int offset, int size) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    // sid
                    _data.writeString(sid);

                    // info
                    _data.writeByteArray(info);
        
                    _data.writeInt(offset);
                    _data.writeInt(size);

                    binder.transact(Stub.TRANSACTION_receiveData, _data, _reply, 0);
                    _reply.readException();
                    // The stub writes the count before the array, so the int is read first and
                    // readByteArray then copies the returned bytes into info, whose length must
                    // match the array the service sends back.
                    _result = _reply.readInt();

                    // info
                    _reply.readByteArray(info);
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void endSession(String info) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    _data.writeString(info);

                    binder.transact(Stub.TRANSACTION_endSession, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void startSession(String info) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    _data.writeString(info);

                    binder.transact(Stub.TRANSACTION_startSession, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
		
        /**
         * Token written at the head of every request and returned for INTERFACE_TRANSACTION; both
         * Proxy and Stub use this value.
         */
        public static final String DESCRIPTOR = "com.seldanix.service_client.ICastLinkerServiceProxy";

        /**
         * Codes are consecutive from FIRST_CALL_TRANSACTION. Proxy and Stub share these constants,
         * but a peer process built with different numbers would dispatch calls to the wrong
         * method.
         */
        static final int TRANSACTION_getServiceBinder = IBinder.FIRST_CALL_TRANSACTION;
        
        static final int TRANSACTION_init = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getInfo = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_isConnected  = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_disconnect = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_lookup = IBinder.FIRST_CALL_TRANSACTION + 5;
        
        static final int TRANSACTION_sendData = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_receiveData = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_endSession = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_startSession = IBinder.FIRST_CALL_TRANSACTION + 9;
        
        public Stub()
        {
            // Registering this object under DESCRIPTOR lets queryLocalInterface return it to
            // callers in the same process, so asInterface hands them the object itself and no
            // parceling happens.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null; a local binder carrying this interface is cast and used
         * directly; anything else gets a new Proxy on every call.
         */
        public static ICastLinkerServiceProxy asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ICastLinkerServiceProxy)
            {
                return (ICastLinkerServiceProxy) iin;
            }
            return new Proxy(obj);
        }

        /**
         * Each case mirrors one Proxy method: enforceInterface throws if the request's token
         * differs from DESCRIPTOR, then arguments are read in the order the Proxy wrote them, and
         * writeNoException precedes any result so the Proxy's readException finds its header.
         */
        @Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
        	// Shared by several cases, as are info, buf, offset and size, because all cases share
        	// one switch scope.
        	String sid = null;
            switch (code)
            {
            // Answers the framework's descriptor query; no interface token is sent with this code,
            // so none is enforced.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;

            case TRANSACTION_getServiceBinder:
                data.enforceInterface(DESCRIPTOR);
                IBinder serviceBinder = getServiceBinder();
                reply.writeNoException();
                reply.writeStrongBinder(serviceBinder);
                return true;
                
            case TRANSACTION_init:
                data.enforceInterface(DESCRIPTOR);
                init();
                reply.writeNoException();
                return true;
                
            case TRANSACTION_getInfo:
                data.enforceInterface(DESCRIPTOR);
                String info = getInfo();
                reply.writeNoException();
                reply.writeString(info);
                return true;
                
            case TRANSACTION_isConnected:
                data.enforceInterface(DESCRIPTOR);
                boolean _result = isConnected();
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;

            case TRANSACTION_disconnect:
                data.enforceInterface(DESCRIPTOR);
                disconnect();
                reply.writeNoException();
                return true;
                
            case TRANSACTION_lookup:
                data.enforceInterface(DESCRIPTOR);
                
                sid = data.readString();
                // The single string argument of lookup is read into sid and passed on as-is.
                info = lookup(sid);
                
                reply.writeNoException();
                reply.writeString(info);
                return true;

            case TRANSACTION_sendData:
                data.enforceInterface(DESCRIPTOR);
                
                sid = data.readString();
                // createByteArray allocates a fresh array sized from the parcel, so the
                // implementation never touches the caller's own buffer directly.
                byte[] buf = data.createByteArray();
                int offset = data.readInt();
                int size = data.readInt();
    
                this.sendData(sid, buf, offset, size);
                reply.writeNoException();
                return true;

            case TRANSACTION_receiveData:
                data.enforceInterface(DESCRIPTOR);
                
                sid = data.readString();
                buf = data.createByteArray();
                offset = data.readInt();
                size = data.readInt();
    
                // The implementation may fill buf; writing the count and then buf lets the Proxy
                // copy those bytes into the caller's array.
                int bytesRead = this.receiveData(sid, buf, offset, size);
                reply.writeNoException();
                reply.writeInt(bytesRead);
                
                // buf
                reply.writeByteArray(buf);
                return true;

            case TRANSACTION_endSession:
                data.enforceInterface(DESCRIPTOR);
                // endSession and startSession each take one string and return nothing besides the
                // exception header.
                info = data.readString();
                this.endSession(info);
                reply.writeNoException();
                return true;

            case TRANSACTION_startSession:
                data.enforceInterface(DESCRIPTOR);
                
                info = data.readString();
                startSession(info);
                
                reply.writeNoException();
                return true;            
            }
            
            // Codes not matched above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
	}
}
