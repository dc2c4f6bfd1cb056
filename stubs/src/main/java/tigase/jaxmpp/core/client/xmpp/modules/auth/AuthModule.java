// Stand-in for tigase jaxmpp (not served on Maven Central): the event of a refused login.
package tigase.jaxmpp.core.client.xmpp.modules.auth;

import tigase.jaxmpp.core.client.SessionObject;
import tigase.jaxmpp.core.client.eventbus.Event;
import tigase.jaxmpp.core.client.eventbus.EventHandler;

public class AuthModule {

    public interface AuthFailedHandler extends EventHandler {

        void onAuthFailed(SessionObject sessionObject, SaslModule.SaslError error);

        class AuthFailedEvent extends Event<AuthFailedHandler> {
            private final SessionObject sessionObject;
            private final SaslModule.SaslError error;

            public AuthFailedEvent(SessionObject sessionObject, SaslModule.SaslError error) {
                this.sessionObject = sessionObject;
                this.error = error;
            }

            @Override
            protected void dispatch(AuthFailedHandler handler) {
                handler.onAuthFailed(sessionObject, error);
            }
        }
    }
}
