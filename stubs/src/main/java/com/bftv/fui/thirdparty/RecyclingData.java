// Stand-in for the bftv voice SDK (com.bftv.fui.thirdparty.RecyclingData), which is not served.
// Notice that the assistant has dropped its data for the app.
package com.bftv.fui.thirdparty;

public class RecyclingData {
}
