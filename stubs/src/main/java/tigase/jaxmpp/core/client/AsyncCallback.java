// Stand-in for tigase jaxmpp (not served on Maven Central): answer to a request sent to the server.
package tigase.jaxmpp.core.client;

import tigase.jaxmpp.core.client.xmpp.stanzas.Stanza;

public interface AsyncCallback {

    void onError(Stanza responseStanza, XMPPException.ErrorCondition error);

    void onSuccess(Stanza responseStanza);

    void onTimeout();
}
