/*
 * Declares the publish/subscribe contract, keyed by event name, that EventHandlerImpl implements.
 * It also holds string constants for event names in an area:outcome form, such as config:success
 * or decide:fail. Callers subscribe callbacks to a name, trigger a name with a data object, remove
 * a name's subscriptions, and ask whether any subscription exists for a name.
 */
package amp.core;

/*
Pub/sub event handling designed to be inherited from.
 */
interface EventHandler {

    /*
    EventEmitter Events
     */
    public static final String CHANGE_POLICIES_EVENT_NAME = "change:policies";
    public static final String CHANGE_SYNC_INTERVAL_EVENT_NAME = "change:syncInterval";
    public static final String CONFIG_FAIL_EVENT_NAME = "config:fail";
    public static final String CONFIG_SUCCESS_EVENT_NAME = "config:success";
    public static final String CONFIG_SYNC_SUCCESS_EVENT_NAME = "config:sync:success";
    public static final String DECIDE_FAIL_EVENT_NAME = "decide:fail";
    public static final String DECIDE_SUCCESS_EVENT_NAME = "decide:success";
    public static final String ERROR_FAIL_EVENT_NAME = "error:fail";
    public static final String ERROR_SUCCESS_EVENT_NAME = "error:success";
    public static final String OBSERVE_FAIL_EVENT_NAME = "observe:fail";
    public static final String OBSERVE_SUCCESS_EVENT_NAME = "observe:success";

    void on(String eventName, EventHandlerCallback callback);

    void once(String eventName, EventHandlerCallback callback);

    void remove(String eventName);

    void trigger(String eventName, Object data);

    boolean hasEvent(String eventName);
}
