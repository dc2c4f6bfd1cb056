/*
 * Declares the eighteen-method service interface that UtilService exposes to clients through
 * Binder, together with the stub that receives calls. UtilInterfaceStub.onTransact maps each
 * transaction code to one method. It reads that method's arguments from the parcel in declaration
 * order, invokes the method and writes an empty success reply. Most arguments cross as strings,
 * several of them JSON that UtilService parses into beans. Callback arguments arrive as binders
 * and are wrapped back into ICallback through CallbackStub.asInterface, so the service can call
 * back into the client.
 */
package com.veldenia.business;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUtilInterface extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class UtilInterfaceStub extends Binder implements IUtilInterface {
        /**
         * This must equal the token callers write with writeInterfaceToken, or enforceInterface
         * rejects every call.
         */
        private static final String DESCRIPTOR = "com.veldenia.business.IUtilInterface";

        /**
         * Construct the stub at attach it to the interface.
         */
        public UtilInterfaceStub() {
            // Attaching under DESCRIPTOR lets a queryLocalInterface call in the same process
            // return this object directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // The order of the cases does not matter: dispatch goes by the numeric codes defined
            // below, which are numbered in a different order from this list.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_uploadLog: {
                    // Every method case first verifies the interface token; a mismatched parcel
                    // throws SecurityException before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    // Two strings are read in the order the caller wrote them. UtilService treats
                    // the first as LogInfo JSON and wraps the second in a File.
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    this.uploadLog(_arg0, _arg1);
                    // writeNoException marks success in the reply. It is written only after the
                    // method returns, so a two-way caller waits for the whole method to finish.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_initBaseUrl: {
                    data.enforceInterface(DESCRIPTOR);
                    // This method takes no arguments, but the token check above still applies.
                    this.initBaseUrl();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_uploadDeviceFile: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    String _arg2;
                    _arg2 = data.readString();
                    this.uploadDeviceFile(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_uploadDeviceInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    ICallback _arg1;
                    // A null binder yields a null callback, and a binder from this process yields
                    // the original local object. Any other binder yields a proxy whose calls
                    // travel back to the client.
                    _arg1 = ICallback.CallbackStub.asInterface(data.readStrongBinder());
                    this.uploadDeviceInfo(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reportHeartbeat: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.reportHeartbeat(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reportLag: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.reportLag(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reportAlarm: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.reportAlarm(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    ICallback _arg0;
                    // For a remote client, each call builds a new CallbackProxy, so callbacks from
                    // separate calls are never the same Java object. Comparing them needs the
                    // underlying binder from asBinder().
                    _arg0 = ICallback.CallbackStub.asInterface(data.readStrongBinder());
                    this.registerCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    ICallback _arg0;
                    _arg0 = ICallback.CallbackStub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_queryWithCallback: {
                    // Reads three strings and then the callback binder, so the caller must write
                    // them in exactly this order.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    String _arg2;
                    _arg2 = data.readString();
                    ICallback _arg3;
                    _arg3 = ICallback.CallbackStub.asInterface(data.readStrongBinder());
                    this.queryWithCallback(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_queryAppStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    ICallback _arg1;
                    _arg1 = ICallback.CallbackStub.asInterface(data.readStrongBinder());
                    this.queryAppStatus(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestWithParams: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    ICallback _arg1;
                    _arg1 = ICallback.CallbackStub.asInterface(data.readStrongBinder());
                    this.requestWithParams(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_postWithParams: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    ICallback _arg1;
                    _arg1 = ICallback.CallbackStub.asInterface(data.readStrongBinder());
                    this.postWithParams(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestWithCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    ICallback _arg2;
                    _arg2 = ICallback.CallbackStub.asInterface(data.readStrongBinder());
                    this.requestWithCallback(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_postDataWithCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    String _arg2;
                    _arg2 = data.readString();
                    ICallback _arg3;
                    _arg3 = ICallback.CallbackStub.asInterface(data.readStrongBinder());
                    this.postDataWithCallback(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_postWithCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    String _arg2;
                    _arg2 = data.readString();
                    ICallback _arg3;
                    _arg3 = ICallback.CallbackStub.asInterface(data.readStrongBinder());
                    this.postWithCallback(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reportEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    String _arg2;
                    _arg2 = data.readString();
                    String _arg3;
                    _arg3 = data.readString();
                    String _arg4;
                    _arg4 = data.readString();
                    // The five strings are read by position and handed on in the same order; what
                    // each slot means is decided by the receiving implementation, not by these
                    // local names.
                    this.reportEvent(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeApp: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.removeApp(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * registerCallback is FIRST_CALL_TRANSACTION + 0, and the offsets run from 0 to 17 without
         * gaps. They must match the client's numbering exactly; reordering or inserting a method
         * shifts the codes and breaks existing callers.
         */
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_initBaseUrl = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_uploadDeviceFile = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_uploadDeviceInfo = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_reportHeartbeat = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_reportLag = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_uploadLog = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_reportAlarm = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_postWithCallback = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_queryWithCallback = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_queryAppStatus = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_requestWithParams = (IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_postWithParams = (IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_requestWithCallback = (IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_postDataWithCallback = (IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_reportEvent = (IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_removeApp = (IBinder.FIRST_CALL_TRANSACTION + 17);
    }

    /**
     * UtilService parses log as LogInfo JSON and treats logData as a file path.
     */
    public void uploadLog(String log, String logData);

    public void initBaseUrl();

    /**
     * UtilService parses mac as DeviceInfo JSON and forwards fileName as the upload URL, together
     * with filePath wrapped in a File.
     */
    public void uploadDeviceFile(String mac, String fileName, String filePath);

    /**
     * data is parsed as DeviceInfo JSON, and cb is passed on to the upload.
     */
    public void uploadDeviceInfo(String data, ICallback cb);

    public void reportHeartbeat(String heart);

    public void reportLag(String lag);

    public void reportAlarm(String alarm);

    /**
     * UtilService passes cb to PubPostManager.fetchIpInfo rather than keeping it.
     */
    public void registerCallback(ICallback cb);

    public void unregisterCallback(ICallback cb);

    public void queryWithCallback(String uuid, String hardware, String firmware, ICallback cb);

    public void queryAppStatus(String pkg, ICallback cb);

    /**
     * UtilService forwards data together with a null HTTP parameter map; postWithParams does the
     * same.
     */
    public void requestWithParams(String data, ICallback cb);

    public void postWithParams(String data, ICallback cb);

    public void requestWithCallback(String data, String params, ICallback cb);

    public void postDataWithCallback(String url, String data, String filePath, ICallback cb);

    public void postWithCallback(String url, String data, String filePath, ICallback cb);

    /**
     * The five values are forwarded by position; UtilService reorders the second and third
     * internally and then reorders them back before calling AppManager.
     */
    public void reportEvent(String op, String url, String pkg, String version, String md5);

    /**
     * pkg is forwarded to AppManager.uninstallApp, and then a cleanup is scheduled.
     */
    public void removeApp(String pkg);
}
