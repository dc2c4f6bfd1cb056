// Stand-in for the bftv voice SDK (com.bftv.fui.thirdparty.VoiceFeedback), which is not served.
// The optional answer an observer gives back for an interception.
package com.bftv.fui.thirdparty;

public class VoiceFeedback {
}
