// Stand-in for the okhttputils library's StringCallback (com.zhy.http.okhttp.callback), which no
// registry here serves: the two events the app overrides.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

public abstract class StringCallback {

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(String response, int id);
}
