// Stand-in for tigase jaxmpp (not served on Maven Central): the reasons a login is refused.
package tigase.jaxmpp.core.client.xmpp.modules.auth;

public class SaslModule {

    public enum SaslError {
        not_authorized
    }
}
