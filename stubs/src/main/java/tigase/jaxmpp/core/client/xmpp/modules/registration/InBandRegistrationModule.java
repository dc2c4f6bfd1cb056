// Stand-in for tigase jaxmpp (not served on Maven Central): creates an account on the server over the
// open connection of a refused login.
package tigase.jaxmpp.core.client.xmpp.modules.registration;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import tigase.jaxmpp.core.client.AsyncCallback;
import tigase.jaxmpp.core.client.Context;
import tigase.jaxmpp.core.client.XMPPException;
import tigase.jaxmpp.core.client.XmppModule;
import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.xmpp.stanzas.Stanza;

public class InBandRegistrationModule implements XmppModule {

    private Context context;

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * @param email not kept by the stand-in server; may be null
     */
    public void register(String username, String password, String email, AsyncCallback callback)
            throws JaxmppException {
        String reply;
        try {
            reply = context.getConnector().request("REGISTER " + URLEncoder.encode(username, "UTF-8") + " "
                    + URLEncoder.encode(password, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new JaxmppException(e.getMessage(), e);
        }
        if (reply == null) {
            callback.onTimeout();
        } else if (reply.startsWith("OK")) {
            callback.onSuccess(new Stanza(null, null));
        } else if (reply.endsWith("conflict")) {
            callback.onError(new Stanza(null, null), XMPPException.ErrorCondition.conflict);
        } else {
            callback.onError(new Stanza(null, null), XMPPException.ErrorCondition.not_acceptable);
        }
    }
}
