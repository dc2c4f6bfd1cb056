// Stand-in for tigase jaxmpp (not served on Maven Central): named settings of a client session.
package tigase.jaxmpp.core.client;

import java.util.concurrent.ConcurrentHashMap;

public class SessionObject {

    private final ConcurrentHashMap<String, Object> properties = new ConcurrentHashMap<String, Object>();

    public void setProperty(String key, Object value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(String key) {
        return (T) properties.get(key);
    }
}
