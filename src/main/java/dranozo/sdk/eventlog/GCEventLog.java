package dranozo.sdk.eventlog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps every logged event until the server acknowledges it, and hands events to a delegate
 * that sends them.
 */
public class GCEventLog {
    public static class Event {
        public final long id;
        public final String name;
        public final Map<String, Object> args;

        Event(long id, String name, Map<String, Object> args) {
            this.id = id;
            this.name = name;
            this.args = args;
        }
    }

    public interface Delegate {
        /** deferFlush is true while more events follow at once, so they can be sent together. */
        void onEvent(Event event, boolean deferFlush);
    }

    private final LinkedHashMap<Long, Event> pending = new LinkedHashMap<>();
    private long nextId = 1;
    private Delegate delegate;

    public synchronized void log(String name, Map<String, Object> args) {
        Event event = new Event(nextId++, name, args);
        pending.put(event.id, event);
        if (delegate != null) {
            delegate.onEvent(event, false);
        }
    }

    /** Sets the delegate and hands it every event not yet acknowledged. */
    public synchronized void setDelegate(Delegate delegate) {
        this.delegate = delegate;
        ArrayList<Event> events = new ArrayList<>(pending.values());
        for (int i = 0; i < events.size(); i++) {
            delegate.onEvent(events.get(i), i < events.size() - 1);
        }
    }

    public synchronized void removeIds(Set<Long> ids) {
        pending.keySet().removeAll(ids);
    }
}
