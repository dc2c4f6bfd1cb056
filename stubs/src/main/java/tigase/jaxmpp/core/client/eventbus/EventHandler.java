// Stand-in for tigase jaxmpp (not served on Maven Central): marker of the event handler interfaces.
package tigase.jaxmpp.core.client.eventbus;

public interface EventHandler {
}
