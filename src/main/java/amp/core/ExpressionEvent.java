/*
 * Records one tracked event for rule evaluation. It is either an observe event carrying a
 * properties map or a decide event carrying a decision point id. Both kinds carry a timestamp and
 * an occurrence count. serialize writes the event to a JSONObject, and parseEvent reads it back
 * using the same key names, so the two must change together.
 */
package amp.core;

import amp.shaded.json.JSONObject;

import java.util.Map;

class ExpressionEvent {

    private static final String DECISION_POINT_ID = "decisionPointID";
    private static final String COUNT_KEY = "count";
    private static final String TS_KEY = "timestamp";

    /**
     * Starts at 1 so a new event counts once; parseEvent overwrites it when the stored JSON has a
     * count.
     */
    private int count = 1;
    private String eventName;
    private Map<String, Object> properties;
    private long timestamp;
    private String decisionPointID;

    ExpressionEvent(String eventName, String decisionPointID, long timestamp) {
        this.eventName = eventName;
        this.decisionPointID = decisionPointID;
        this.timestamp = timestamp;
    }

    ExpressionEvent(String eventName, Map<String, Object> properties, long timestamp) {
        this.eventName = eventName;
        this.properties = properties;
        this.timestamp = timestamp;
    }

    ExpressionEvent(String eventName, Map<String, Object> properties) {
        this(eventName, properties, System.currentTimeMillis());
    }

    ExpressionEvent(String eventName, String decisionPointID) {
        this(eventName, decisionPointID, System.currentTimeMillis());
    }

    /**
     * The kind is decided by which field is set. The decide constructors leave properties null, so
     * a decide event is never an observe event.
     */
    boolean isObserve() {
        return properties != null;
    }

    /**
     * An empty id counts as not being a decide event.
     */
    boolean isDecide() {
        return decisionPointID != null && !decisionPointID.isEmpty();
    }

    String getEventName() {
        return eventName;
    }

    Map<String, Object> getProperties() {
        return properties;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getDecisionPointID() {
        return decisionPointID;
    }

    public JSONObject serialize() {
        JSONObject result = new JSONObject();
        result.put("name", eventName);
        if (properties != null) {
            result.put("properties", properties);
        }
        result.put(DECISION_POINT_ID, decisionPointID);
        result.put(COUNT_KEY, count);
        result.put(TS_KEY, timestamp);
        return result;
    }

    @Override
    public String toString() {
        return "ExpressionEvent{" +
                "eventName='" + eventName + '\'' +
                ", properties=" + properties +
                ", decisionPointID='" + decisionPointID + '\'' +
                '}';
    }

    /**
     * When both a decision point id and properties are present, the decide form wins. A map with
     * neither yields null. A missing timestamp falls back to the current time, and a missing count
     * leaves the count at 1.
     */
    static ExpressionEvent parseEvent(JSONObject eventMap) {
        String eventName = eventMap.getString("name");
        ExpressionEvent result = null;
        long timestamp = System.currentTimeMillis();
        if (eventMap.has(TS_KEY)) {
            timestamp = eventMap.getLong(TS_KEY);
        }
        if (eventMap.has(DECISION_POINT_ID)) {
            String decisionPointID = eventMap.getString(DECISION_POINT_ID);
            result = new ExpressionEvent(eventName, decisionPointID, timestamp);
        } else if (eventMap.has("properties")) {
            Map<String, Object> properties = eventMap.getJSONObject("properties").toMap();
            result = new ExpressionEvent(eventName, properties, timestamp);
        }

        if (result != null && eventMap.has(COUNT_KEY)) {
            int count = eventMap.getInt(COUNT_KEY);
            result.setCount(count);
        }

        return result;
    }
}
