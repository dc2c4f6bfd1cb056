// Stand-in for tigase jaxmpp (not served on Maven Central): handlers per event class, kept in a list in the order
// they were added (a handler added twice runs twice); fire() calls them on the firing thread.
package tigase.jaxmpp.core.client.eventbus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventBus {

    private final Map<Class<?>, List<EventHandler>> handlers = new HashMap<Class<?>, List<EventHandler>>();

    public synchronized <H extends EventHandler> void addHandler(Class<? extends Event<H>> type, H handler) {
        List<EventHandler> list = handlers.get(type);
        if (list == null) {
            list = new ArrayList<EventHandler>();
            handlers.put(type, list);
        }
        list.add(handler);
    }

    public void fire(Event<?> event) {
        List<EventHandler> list;
        synchronized (this) {
            List<EventHandler> registered = handlers.get(event.getClass());
            if (registered == null) {
                return;
            }
            list = new ArrayList<EventHandler>(registered);
        }
        for (EventHandler handler : list) {
            event.dispatchTo(handler);
        }
    }
}
