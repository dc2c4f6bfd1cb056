// Stand-in for tigase jaxmpp (not served on Maven Central): an address "localpart@domain".
package tigase.jaxmpp.core.client;

public class BareJID {

    private final String localpart;
    private final String domain;

    private BareJID(String localpart, String domain) {
        this.localpart = localpart;
        this.domain = domain;
    }

    public static BareJID bareJIDInstance(String jid) {
        int at = jid.indexOf('@');
        return at < 0 ? new BareJID(null, jid) : new BareJID(jid.substring(0, at), jid.substring(at + 1));
    }

    public String getLocalpart() {
        return localpart;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BareJID && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return localpart == null ? domain : localpart + "@" + domain;
    }
}
