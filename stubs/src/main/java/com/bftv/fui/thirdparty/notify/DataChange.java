// Stand-in for the bftv voice SDK (com.bftv.fui.thirdparty.notify.DataChange), which is not served.
// Process-wide list of voice observers: a(observer) registers, b(observer) unregisters and
// a(data) hands an interception to every registered observer.
package com.bftv.fui.thirdparty.notify;

import com.bftv.fui.thirdparty.InterceptionData;

import java.util.concurrent.CopyOnWriteArrayList;

public class DataChange {
    private static final DataChange INSTANCE = new DataChange();

    private final CopyOnWriteArrayList<IVoiceObserver> observers = new CopyOnWriteArrayList<IVoiceObserver>();

    public static DataChange a() {
        return INSTANCE;
    }

    public void a(IVoiceObserver observer) {
        observers.addIfAbsent(observer);
    }

    public void b(IVoiceObserver observer) {
        observers.remove(observer);
    }

    public void a(InterceptionData data) {
        for (IVoiceObserver observer : observers) {
            observer.onVoiceInterception(data);
        }
    }
}
