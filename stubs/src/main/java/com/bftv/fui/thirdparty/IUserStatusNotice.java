// Stand-in for the bftv voice SDK (com.bftv.fui.thirdparty.IUserStatusNotice), which is not served.
// The interface the voice assistant calls on the app's bound service. Only in-process callers are
// carried: asInterface hands back the local Stub.
package com.bftv.fui.thirdparty;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IUserStatusNotice extends IInterface {
    /** The assistant dropped its data. */
    void a(RecyclingData data);

    /** A recognised order for the app. */
    void a(InterceptionData data);

    /** The user finished speaking. */
    void a(String text, int start, int end, IRemoteFeedback remoteFeedback);

    /** The user started (true) or stopped speaking. */
    void a(boolean enable);

    /** A control message. */
    void a(String content);

    abstract class Stub extends Binder implements IUserStatusNotice {
        private static final String DESCRIPTOR = "com.bftv.fui.thirdparty.IUserStatusNotice";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IUserStatusNotice asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IUserStatusNotice ? (IUserStatusNotice) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
