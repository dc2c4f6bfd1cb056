package com.cydara.voice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.bftv.fui.thirdparty.IRemoteFeedback;
import com.bftv.fui.thirdparty.IUserStatusNotice;
import com.bftv.fui.thirdparty.InterceptionData;
import com.bftv.fui.thirdparty.RecyclingData;
import com.bftv.fui.thirdparty.notify.DataChange;

public class BfTellService extends Service {
    private IBinder binder = new IUserStatusNotice.Stub() {
        //回收数据
        @Override
        public void a(RecyclingData data) {
            Log.d("BfTellService", "onRecyclingNotice 回收数据");
        }

        //拦截数据回调
        @Override
        public void a(InterceptionData data) {
            Log.d("BfTellService", "onInterception:" + data.toString());
            DataChange.a().a(data);
        }

        @Override
        public void a(String text, int start, int end, IRemoteFeedback remoteFeedback) {
            Log.d("BfTellService", "onAsr 用户说完了 " + text);
        }

        @Override
        public void a(boolean enable) {
            Log.d("BfTellService", "onShow 用户开始说话 " + enable);

        }

        @Override
        public void a(String content) {
            Log.d("BfTellService", "onControl() " + content);


        }

    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


}
