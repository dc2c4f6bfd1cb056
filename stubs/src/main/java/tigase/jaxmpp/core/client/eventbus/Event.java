// Stand-in for tigase jaxmpp (not served on Maven Central): an event that calls the handler type it belongs to.
package tigase.jaxmpp.core.client.eventbus;

public abstract class Event<H extends EventHandler> {

    protected abstract void dispatch(H handler);

    @SuppressWarnings("unchecked")
    void dispatchTo(EventHandler handler) {
        dispatch((H) handler);
    }
}
