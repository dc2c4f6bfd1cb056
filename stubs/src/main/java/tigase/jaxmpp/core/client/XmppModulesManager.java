// Stand-in for tigase jaxmpp (not served on Maven Central): the modules of a client, one per class.
package tigase.jaxmpp.core.client;

import java.util.concurrent.ConcurrentHashMap;

public class XmppModulesManager {

    private final Context context;
    private final ConcurrentHashMap<Class<?>, XmppModule> modules = new ConcurrentHashMap<Class<?>, XmppModule>();

    public XmppModulesManager(Context context) {
        this.context = context;
    }

    public <T extends XmppModule> T register(T module) {
        module.setContext(context);
        modules.put(module.getClass(), module);
        return module;
    }

    @SuppressWarnings("unchecked")
    public <T extends XmppModule> T getModule(Class<T> type) {
        return (T) modules.get(type);
    }
}
