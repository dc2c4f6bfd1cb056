// Stand-in for tigase jaxmpp (not served on Maven Central): chat messages: sends them and fires an event for each
// one received.
package tigase.jaxmpp.core.client.xmpp.modules.chat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ConcurrentHashMap;

import tigase.jaxmpp.core.client.Context;
import tigase.jaxmpp.core.client.JID;
import tigase.jaxmpp.core.client.SessionObject;
import tigase.jaxmpp.core.client.XmppModule;
import tigase.jaxmpp.core.client.eventbus.Event;
import tigase.jaxmpp.core.client.eventbus.EventHandler;
import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.xmpp.stanzas.Message;

public class MessageModule implements XmppModule {

    private Context context;
    private final ConcurrentHashMap<JID, Chat> chats = new ConcurrentHashMap<JID, Chat>();

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    public void sendMessage(JID to, String body) throws JaxmppException {
        try {
            context.getConnector().send("MESSAGE " + URLEncoder.encode(to.toString(), "UTF-8") + " "
                    + URLEncoder.encode(body, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new JaxmppException(e.getMessage(), e);
        }
    }

    /**
     * Called by the connection for each message the server delivers.
     */
    public void onMessage(JID from, JID to, String body) {
        Chat chat = chats.get(from);
        if (chat == null) {
            chat = new Chat(from);
            chats.put(from, chat);
        }
        context.getEventBus().fire(new MessageReceivedHandler.MessageReceivedEvent(context.getSessionObject(),
                chat, new Message(from, to, body)));
    }

    public interface MessageReceivedHandler extends EventHandler {

        void onMessageReceived(SessionObject sessionObject, Chat chat, Message stanza);

        class MessageReceivedEvent extends Event<MessageReceivedHandler> {
            private final SessionObject sessionObject;
            private final Chat chat;
            private final Message message;

            public MessageReceivedEvent(SessionObject sessionObject, Chat chat, Message message) {
                this.sessionObject = sessionObject;
                this.chat = chat;
                this.message = message;
            }

            @Override
            protected void dispatch(MessageReceivedHandler handler) {
                handler.onMessageReceived(sessionObject, chat, message);
            }
        }
    }
}
