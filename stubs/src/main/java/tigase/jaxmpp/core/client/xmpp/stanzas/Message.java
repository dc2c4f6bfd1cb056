// Stand-in for tigase jaxmpp (not served on Maven Central): a chat message.
package tigase.jaxmpp.core.client.xmpp.stanzas;

import tigase.jaxmpp.core.client.JID;

public class Message extends Stanza {

    private final String body;

    public Message(JID from, JID to, String body) {
        super(from, to);
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
