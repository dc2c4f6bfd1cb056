// Stand-in for tigase jaxmpp (not served on Maven Central): failure of a client call.
package tigase.jaxmpp.core.client.exceptions;

public class JaxmppException extends Exception {

    public JaxmppException(String message) {
        super(message);
    }

    public JaxmppException(String message, Throwable cause) {
        super(message, cause);
    }
}
