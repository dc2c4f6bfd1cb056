// Stand-in for tigase jaxmpp (not served on Maven Central): the connection to the server. The stand-in speaks one
// text line per request (see standin.xmpp.XmppServer for the line protocol).
package tigase.jaxmpp.core.client;

import tigase.jaxmpp.core.client.connector.StreamError;
import tigase.jaxmpp.core.client.eventbus.Event;
import tigase.jaxmpp.core.client.eventbus.EventHandler;
import tigase.jaxmpp.core.client.exceptions.JaxmppException;

public interface Connector {

    /**
     * Sends a line and waits for the server's answer line; only while no session is reading.
     */
    String request(String line) throws JaxmppException;

    void send(String line) throws JaxmppException;

    interface ErrorHandler extends EventHandler {

        void onError(SessionObject sessionObject, StreamError condition, Throwable caught);

        class ErrorEvent extends Event<ErrorHandler> {
            private final SessionObject sessionObject;
            private final StreamError condition;
            private final Throwable caught;

            public ErrorEvent(SessionObject sessionObject, StreamError condition, Throwable caught) {
                this.sessionObject = sessionObject;
                this.condition = condition;
                this.caught = caught;
            }

            @Override
            protected void dispatch(ErrorHandler handler) {
                handler.onError(sessionObject, condition, caught);
            }
        }
    }
}
