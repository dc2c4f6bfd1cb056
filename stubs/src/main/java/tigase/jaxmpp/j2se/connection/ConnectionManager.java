// Stand-in for tigase jaxmpp (not served on Maven Central): the event of a closed connection.
package tigase.jaxmpp.j2se.connection;

import tigase.jaxmpp.core.client.SessionObject;
import tigase.jaxmpp.core.client.eventbus.Event;
import tigase.jaxmpp.core.client.eventbus.EventHandler;

public class ConnectionManager {

    public interface ConnectionClosedHandler extends EventHandler {

        void onConnectionClosed(SessionObject sessionObject);

        class ConnectionClosedEvent extends Event<ConnectionClosedHandler> {
            private final SessionObject sessionObject;

            public ConnectionClosedEvent(SessionObject sessionObject) {
                this.sessionObject = sessionObject;
            }

            @Override
            protected void dispatch(ConnectionClosedHandler handler) {
                handler.onConnectionClosed(sessionObject);
            }
        }
    }
}
