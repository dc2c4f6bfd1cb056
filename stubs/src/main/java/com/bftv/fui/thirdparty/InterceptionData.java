// Stand-in for the bftv voice SDK (com.bftv.fui.thirdparty.InterceptionData), which is not served.
// A recognised voice order handed to the app: f = kind (2 view order, 4 app order, 8 system or
// interceptor hit, 32 prompt), j = order value, l = system sub-code or interceptor id, c = index.
package com.bftv.fui.thirdparty;

public class InterceptionData {
    public int f;
    public String j;
    public int l;
    public int c;

    @Override
    public String toString() {
        return "InterceptionData{f=" + f + ", j=" + j + ", l=" + l + ", c=" + c + "}";
    }
}
