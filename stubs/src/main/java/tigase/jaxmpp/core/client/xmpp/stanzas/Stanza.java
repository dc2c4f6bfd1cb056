// Stand-in for tigase jaxmpp (not served on Maven Central): a unit sent between client and server.
package tigase.jaxmpp.core.client.xmpp.stanzas;

import tigase.jaxmpp.core.client.JID;

public class Stanza {

    private final JID from;
    private final JID to;

    public Stanza(JID from, JID to) {
        this.from = from;
        this.to = to;
    }

    public JID getFrom() {
        return from;
    }

    public JID getTo() {
        return to;
    }
}
