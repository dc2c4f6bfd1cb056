// Stand-in for tigase jaxmpp (not served on Maven Central): a full address "localpart@domain/resource".
package tigase.jaxmpp.core.client;

public class JID {

    private final BareJID bareJid;
    private final String resource;

    private JID(BareJID bareJid, String resource) {
        this.bareJid = bareJid;
        this.resource = resource;
    }

    public static JID jidInstance(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? new JID(BareJID.bareJIDInstance(jid), null)
                : new JID(BareJID.bareJIDInstance(jid.substring(0, slash)), jid.substring(slash + 1));
    }

    public BareJID getBareJid() {
        return bareJid;
    }

    public String getResource() {
        return resource;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JID && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return resource == null ? bareJid.toString() : bareJid + "/" + resource;
    }
}
