/*
 * Keeps two maps from event name to callback lists: lasting subscriptions added by on and one-shot
 * subscriptions added by once. trigger runs the lasting callbacks first, in registration order,
 * then takes the one-shot list out of its map and runs it, so each once callback runs at most
 * once. remove clears only lasting subscriptions, while removeAll empties both maps.
 */
package amp.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
Pub/sub event handling designed to be inherited from.
 */
class EventHandlerImpl implements EventHandler {

    /**
     * Lasting callbacks per name; they stay until remove or removeAll.
     */
    private Map<String, List<EventHandlerCallback>> events = new HashMap<>();

    /**
     * One-shot callbacks per name; trigger discards the whole list for a name when it fires.
     */
    private Map<String, List<EventHandlerCallback>> oneTimeEvents = new HashMap<>();

    @Override
    public void on(String eventName, EventHandlerCallback callback) {
        if (this.events.get(eventName) == null) {
            this.events.put(eventName, new ArrayList<EventHandlerCallback>());
        }

        this.events.get(eventName).add(callback);
    }

    @Override
    public void once(String eventName, EventHandlerCallback callback) {
        if (this.oneTimeEvents.get(eventName) == null) {
            this.oneTimeEvents.put(eventName, new ArrayList<EventHandlerCallback>());
        }

        this.oneTimeEvents.get(eventName).add(callback);
    }

    /**
     * Trigger passes event to all subscribers.
     */
    @Override
    public void trigger(String eventName, Object data) {
        if (this.events.get(eventName) != null && this.events.get(eventName).size() > 0) {
            // Iterates over a copy, so a callback that calls on for the same name during delivery
            // does not break the loop. A callback added that way first runs on the next trigger.
            for (EventHandlerCallback event : new ArrayList<>(this.events.get(eventName))) {
                event.call(data);
            }
        }

        // The list is removed before any callback runs. A callback that calls once again for this
        // name therefore lands in a fresh list for the next trigger.
        List<EventHandlerCallback> oneTimeCallback = this.oneTimeEvents.remove(eventName);
        if (oneTimeCallback != null) {
            for (EventHandlerCallback event : oneTimeCallback) {
                event.call(data);
            }
        }
    }

    @Override
    public void remove(String eventName) {
        // Leaves one-shot callbacks in place until they fire or removeAll runs.
        events.remove(eventName);
    }

    Map<String, List<EventHandlerCallback>> allEvents() {
        // For a name present in both maps, the one-shot list replaces the lasting one, so the
        // merged view shows only the one-shot callbacks for that name.
        Map<String, List<EventHandlerCallback>> allEventsMap = new HashMap<>(this.events);
        allEventsMap.putAll(this.oneTimeEvents);
        return allEventsMap;
    }

    @Override
    public boolean hasEvent(String eventName) {
        return this.events.containsKey(eventName) || this.oneTimeEvents.containsKey(eventName);
    }

    void removeAll() {
        this.events.clear();
        this.oneTimeEvents.clear();
    }
}
