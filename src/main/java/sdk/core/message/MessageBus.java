/*
 * Forwards events to a single listener. setListener replaces any earlier listener, and events sent
 * with no listener are dropped.
 */
package sdk.core.message;

/**
 * The bridge to the game: every event the SDK answers with goes to the one listener the app sets.
 */
public class MessageBus {
    public interface Listener {
        void onMessage(String event, String data);
    }

    private static final MessageBus INSTANCE = new MessageBus();
    private volatile Listener listener;

    public static MessageBus getInstance() {
        return INSTANCE;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void send(String event, String data) {
        // The listener is read once into a local, so one cleared on another thread between the
        // check and the call is never called as null; it runs on the sender's thread.
        Listener l = listener;
        if (l != null) {
            l.onMessage(event, data);
        }
    }
}
