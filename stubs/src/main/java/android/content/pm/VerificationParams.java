// Stand-in for the hidden framework class android.content.pm.VerificationParams (removed from the
// SDK, absent from android-all 35). PackageUtils builds one to hand to the hidden installPackage
// method through reflection; only its constructor is used.
package android.content.pm;

import android.net.Uri;

public class VerificationParams {
    private final Uri verificationURI;
    private final Uri originatingURI;
    private final Uri referrer;
    private final int originatingUid;
    private final Object manifestDigest;

    public VerificationParams(Uri verificationURI, Uri originatingURI, Uri referrer,
            int originatingUid, Object manifestDigest) {
        this.verificationURI = verificationURI;
        this.originatingURI = originatingURI;
        this.referrer = referrer;
        this.originatingUid = originatingUid;
        this.manifestDigest = manifestDigest;
    }
}
