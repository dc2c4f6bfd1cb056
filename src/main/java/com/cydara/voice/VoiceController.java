package com.cydara.voice;

import com.bftv.fui.thirdparty.notify.DataChange;

public class VoiceController {
    private VoiceAdapter adapter;

    public VoiceController(VoiceAdapter adapter) {
        this.adapter = adapter;
    }
    //注册语音观察者
    public void start(){
        DataChange.a().a(adapter);
        notifyAdapterStart();
    }

    private void notifyAdapterStart() {
        adapter.onStart();
    }

    private void notifyAdapterStop() {
        adapter.onStop();
    }
//移除语音观察者
    public void stop(){
        DataChange.a().b(adapter);
        notifyAdapterStop();
    }
}
