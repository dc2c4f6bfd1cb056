package com.cydara.voice;

import com.bftv.fui.thirdparty.notify.IVoiceObserver;

public interface VoiceAdapter extends IVoiceObserver {
    void onStart();
    void onStop();

}
