// Stand-in for tigase jaxmpp (not served on Maven Central): presence support: a client initialised with it tells the
// server it is available once logged in.
package tigase.jaxmpp.j2se;

import tigase.jaxmpp.core.client.JaxmppCore;

public class Presence {

    static final String ENABLED = "presence.enabled";

    public static void initialize(JaxmppCore jaxmpp) {
        jaxmpp.getSessionObject().setProperty(ENABLED, Boolean.TRUE);
    }
}
