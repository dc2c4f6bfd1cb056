// Stand-in for the bftv voice SDK (com.bftv.fui.thirdparty.IRemoteFeedback), which is not served.
// Channel through which the app may answer a speech result.
package com.bftv.fui.thirdparty;

public interface IRemoteFeedback {
}
