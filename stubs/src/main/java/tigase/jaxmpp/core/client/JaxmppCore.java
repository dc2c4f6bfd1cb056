// Stand-in for tigase jaxmpp (not served on Maven Central): the client: session, events, modules and the login
// events. The transport is in tigase.jaxmpp.j2se.Jaxmpp.
package tigase.jaxmpp.core.client;

import tigase.jaxmpp.core.client.eventbus.Event;
import tigase.jaxmpp.core.client.eventbus.EventBus;
import tigase.jaxmpp.core.client.eventbus.EventHandler;
import tigase.jaxmpp.core.client.exceptions.JaxmppException;

public abstract class JaxmppCore {

    protected final SessionObject sessionObject = new SessionObject();
    protected final EventBus eventBus = new EventBus();
    protected final Context context;
    protected final XmppModulesManager modulesManager;

    protected JaxmppCore(Connector connector) {
        context = new Context(sessionObject, eventBus, connector);
        modulesManager = new XmppModulesManager(context);
    }

    public SessionObject getSessionObject() {
        return sessionObject;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public Context getContext() {
        return context;
    }

    public XmppModulesManager getModulesManager() {
        return modulesManager;
    }

    public abstract boolean isConnected();

    public abstract void login() throws JaxmppException;

    public abstract void disconnect() throws JaxmppException;

    public abstract void keepalive() throws JaxmppException;

    public interface LoggedInHandler extends EventHandler {

        void onLoggedIn(SessionObject sessionObject);

        class LoggedInEvent extends Event<LoggedInHandler> {
            private final SessionObject sessionObject;

            public LoggedInEvent(SessionObject sessionObject) {
                this.sessionObject = sessionObject;
            }

            @Override
            protected void dispatch(LoggedInHandler handler) {
                handler.onLoggedIn(sessionObject);
            }
        }
    }

    public interface LoggedOutHandler extends EventHandler {

        void onLoggedOut(SessionObject sessionObject);

        class LoggedOutEvent extends Event<LoggedOutHandler> {
            private final SessionObject sessionObject;

            public LoggedOutEvent(SessionObject sessionObject) {
                this.sessionObject = sessionObject;
            }

            @Override
            protected void dispatch(LoggedOutHandler handler) {
                handler.onLoggedOut(sessionObject);
            }
        }
    }
}
