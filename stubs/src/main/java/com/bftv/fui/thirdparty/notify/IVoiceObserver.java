// Stand-in for the bftv voice SDK (com.bftv.fui.thirdparty.notify.IVoiceObserver), which is not served.
package com.bftv.fui.thirdparty.notify;

import com.bftv.fui.thirdparty.InterceptionData;
import com.bftv.fui.thirdparty.VoiceFeedback;

public interface IVoiceObserver {
    VoiceFeedback onVoiceInterception(InterceptionData data);
}
