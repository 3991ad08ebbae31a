/*
 * Event callback that passes Map payloads to onNewConfig, cast unchecked to string-keyed maps, and
 * ignores every other payload.
 */
package amp.core;

import java.util.Map;

abstract class ConfigCallback implements EventHandlerCallback {
    @Override
    public void call(Object data) {
        if (!(data instanceof Map)) {
            return;
        }
        onNewConfig((Map<String, Object>) data);
    }

    abstract void onNewConfig(Map<String, Object> newConfig);
}
