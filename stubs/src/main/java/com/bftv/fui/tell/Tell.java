// Stand-in for the bftv voice SDK (com.bftv.fui.tell.Tell), which is not served.
// One registration: a = package, b = view tag, d = mode (4 app orders, 34 view orders);
// b(map) sets the app orders and a(map) the view orders (spoken phrase -> order value).
package com.bftv.fui.tell;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Tell {
    public String a;
    public String b;
    public int d;

    private ConcurrentHashMap<String, String> appOrders;
    private ConcurrentHashMap<String, String> viewOrders;

    public void b(ConcurrentHashMap<String, String> orders) {
        appOrders = orders;
    }

    public void a(ConcurrentHashMap<String, String> orders) {
        viewOrders = orders;
    }

    /** The phrase -> order map this registration carries, or null. */
    public Map<String, String> getOrders() {
        return appOrders != null ? appOrders : viewOrders;
    }

    public boolean isViewOrder() {
        return appOrders == null;
    }
}
