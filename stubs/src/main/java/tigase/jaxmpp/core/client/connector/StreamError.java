// Stand-in for tigase jaxmpp (not served on Maven Central): why a connection failed.
package tigase.jaxmpp.core.client.connector;

public enum StreamError {
    connection_timeout, undefined_condition
}
