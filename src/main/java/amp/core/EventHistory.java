package amp.core;

/**
 * Decide and observe events are stored apart, so the same name can exist as both.
 */
abstract class EventHistory {

    abstract ExpressionEvent getDecideEvent(String eventName);

    abstract ExpressionEvent getObserveEvent(String eventName);

    abstract void addEvent(ExpressionEvent event);

    /**
     * Increments the count of an already stored event and stores it again,
     * or stores the event as new if it has not been seen before.
     */
    void updateEventBasedOnHistory(ExpressionEvent event) {
        ExpressionEvent storeEvent = getEvent(event);

        if (storeEvent != null) {
            // The stored event is changed in place and passed to addEvent again, so storage
            // receives the new count. Decide events keep their first properties.
            storeEvent.setCount(storeEvent.getCount() + 1);

            // Observe event properties are updated to the most recent values.
            if (event.isObserve()) {
                storeEvent.getProperties().putAll(event.getProperties());
            }

            this.addEvent(storeEvent);
        } else {
            this.addEvent(event);
        }
    }

    /**
     * Utility for getting the stored event, either returns Observe or Decide Event.
     */
    ExpressionEvent getEvent(ExpressionEvent event) {
        return event.isObserve() ? this.getObserveEvent(event.getEventName()) : this.getDecideEvent(event.getEventName());
    }

    /**
     * Generates String key for retrieving event from storage
     */
    String storageKeyForEvent(ExpressionEvent event) {
        return this.storageKey(event.getEventName(), event.isObserve());
    }

    /**
     * Helper function for generating storage key for event based on event name and isObserve
     */
    String storageKey(String eventName, boolean isObserve) {
        // For example, observe and "purchase" give "observe#purchase".
        return (isObserve ? "observe" : "decide").concat("#").concat(eventName);
    }
}
