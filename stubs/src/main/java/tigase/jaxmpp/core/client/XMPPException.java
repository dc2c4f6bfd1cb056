// Stand-in for tigase jaxmpp (not served on Maven Central): an error answer of the server.
package tigase.jaxmpp.core.client;

public class XMPPException extends Exception {

    public enum ErrorCondition {
        conflict, not_acceptable, service_unavailable
    }

    private final ErrorCondition condition;

    public XMPPException(ErrorCondition condition) {
        super(condition.name());
        this.condition = condition;
    }

    public ErrorCondition getCondition() {
        return condition;
    }
}
