// Stand-in for tigase jaxmpp (not served on Maven Central): a feature plugged into a client.
package tigase.jaxmpp.core.client;

public interface XmppModule {

    void setContext(Context context);
}
