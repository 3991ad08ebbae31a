/*
 * Keeps the event history in a HashMap keyed by storageKeyForEvent. Observe and decide lookups
 * build their key with storageKey, using a flag to pick the key form.
 */
package amp.core;

import java.util.HashMap;
import java.util.Map;

class InMemoryEventHistory extends EventHistory {

    /**
     * One entry per storage key: adding an event with an existing key replaces the earlier event,
     * so only the latest one is kept.
     */
    private Map<String, ExpressionEvent> map = new HashMap<>();

    InMemoryEventHistory() {
    }

    InMemoryEventHistory(ExpressionEvent... events) {
        for (ExpressionEvent event : events) {
            addEvent(event);
        }
    }

    @Override
    public void addEvent(ExpressionEvent event) {
        map.put(storageKeyForEvent(event), event);
    }

    @Override
    public ExpressionEvent getObserveEvent(String eventName) {
        String eventKey = storageKey(eventName, true);
        return map.get(eventKey);
    }

    @Override
    ExpressionEvent getDecideEvent(String eventName) {
        String decisionKey = storageKey(eventName, false);
        return map.get(decisionKey);
    }

    @Override
    public String toString() {
        return "InMemoryEventStorage{" +
                "map=" + map +
                '}';
    }
}
