// Stand-in for tigase jaxmpp (not served on Maven Central): what a module needs of its client: session, events and
// the connection.
package tigase.jaxmpp.core.client;

import tigase.jaxmpp.core.client.eventbus.EventBus;

public class Context {

    private final SessionObject sessionObject;
    private final EventBus eventBus;
    private final Connector connector;

    public Context(SessionObject sessionObject, EventBus eventBus, Connector connector) {
        this.sessionObject = sessionObject;
        this.eventBus = eventBus;
        this.connector = connector;
    }

    public SessionObject getSessionObject() {
        return sessionObject;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public Connector getConnector() {
        return connector;
    }
}
