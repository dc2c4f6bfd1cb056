// Stand-in for the bftv voice SDK (com.bftv.fui.tell.TellManager), which is not served.
// Keeps the app's voice registrations (orders per package and view tag, interceptors per tag) for
// a caller, and turns a spoken text into an InterceptionData handed to the registered observers
// through DataChange.
package com.bftv.fui.tell;

import android.app.Application;

import com.bftv.fui.constantplugin.bean.InterceptorNet;
import com.bftv.fui.thirdparty.InterceptionData;
import com.bftv.fui.thirdparty.notify.DataChange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TellManager {
    private static final TellManager INSTANCE = new TellManager();

    private final ConcurrentHashMap<String, Tell> tells = new ConcurrentHashMap<String, Tell>();
    private final ConcurrentHashMap<String, List<InterceptorNet>> interceptors = new ConcurrentHashMap<String, List<InterceptorNet>>();

    public static TellManager a() {
        return INSTANCE;
    }

    /** Registers the tell under its package and view tag; a tell without orders removes it. */
    public void a(Application application, Tell tell) {
        String key = tell.a + "/" + tell.b;
        if (tell.getOrders() == null) {
            tells.remove(key);
        } else {
            tells.put(key, tell);
        }
    }

    /** Registers the interceptors under a tag; null removes them. */
    public void a(Application application, String tag, List<InterceptorNet> list) {
        if (list == null) {
            interceptors.remove(tag);
        } else {
            interceptors.put(tag, new ArrayList<InterceptorNet>(list));
        }
    }

    public List<Tell> getTells() {
        return new ArrayList<Tell>(tells.values());
    }

    /**
     * Matches the text against the registered orders (view orders kind 2, app orders kind 4),
     * then against the interceptors (kind 8, l = id), and dispatches the first match.
     * Returns the dispatched data, or null when nothing matches.
     */
    public InterceptionData speak(String text) {
        for (Tell tell : tells.values()) {
            Map<String, String> orders = tell.getOrders();
            if (orders != null && orders.containsKey(text)) {
                InterceptionData data = new InterceptionData();
                data.f = tell.isViewOrder() ? 2 : 4;
                data.j = orders.get(text);
                DataChange.a().a(data);
                return data;
            }
        }
        for (List<InterceptorNet> list : interceptors.values()) {
            for (InterceptorNet interceptor : list) {
                if (text.matches(interceptor.getRegex())) {
                    InterceptionData data = new InterceptionData();
                    data.f = 8;
                    data.l = interceptor.getId();
                    data.j = text;
                    DataChange.a().a(data);
                    return data;
                }
            }
        }
        return null;
    }
}
