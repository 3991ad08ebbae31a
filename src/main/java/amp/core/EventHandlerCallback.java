/*
 * Single-method callback that receives the data object passed to trigger.
 */
package amp.core;

interface EventHandlerCallback {
    void call(Object data);
}
