/*
 * Holds client options in a map keyed by ConfigurationOption, with a built-in set of defaults. The
 * set and load methods store values and then fire a "change:<option>" event through the owning
 * SIAmp's event handler. That handler is reached through a weak reference, which set(amp, …) fills
 * in. Only get and set lock on GlobalLock.INSTANCE; the other methods read and write the map
 * without locking. The static merge combines two configs by letting override entries replace base
 * entries.
 */
package amp.core;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Config {
    /**
     * Time constants are in milliseconds: MINUTE is 60,000, HOUR is 3,600,000, and
     * DEFAULT_SESSION_LIFETIME is 24 × 3,600,000 = 86,400,000, which still fits in an int.
     */
    static int MINUTE = 60 * 1000;
    static int HOUR = 60 * MINUTE;
    static double DEFAULT_SAMPLING_RATE = 1.0;
    static int DEFAULT_TIMEOUT = 30 * 1000;
    /**
     * Negative value used as the default ttl option.
     */
    static int SESSION_LEVEL_DECIDE_TTL = -1;
    static int DEFAULT_SESSION_TTL = 15 * MINUTE;
    static int DEFAULT_SESSION_LIFETIME = 24 * HOUR;

    private Map<ConfigurationOption, Object> configs;
    /**
     * Held weakly so the config does not keep the SIAmp reachable; once it is collected, change
     * events are simply skipped.
     */
    private WeakReference<SIAmp> ampRef;

    public Config() {
        configs = new HashMap<>();
    }

    public Config(Map<ConfigurationOption, Object> config) {
        if (configs == null) {
            configs = new HashMap<>();
        }
        loadWithConfigOptions(config);
    }

    public Object get(ConfigurationOption key) {
        synchronized (GlobalLock.INSTANCE) {
            return configs.get(key);
        }
    }

    Map<ConfigurationOption, Object> getAll() {
        return configs;
    }

    void set(ConfigurationOption key, Object value) {
        synchronized (GlobalLock.INSTANCE) {
            // The reference is replaced before storing and triggering, so the "change:amp" event
            // already goes to the new instance.
            if (key == ConfigurationOption.amp) {
                ampRef = new WeakReference<>((SIAmp) value);
            }
            configs.put(key, value);
            // Triggered after the put, so listeners that read this config see the new value.
            if(ampRef != null && ampRef.get() != null) {
                ampRef.get().getEventHandler().trigger("change:" + key, value);
            }
        }
    }

    void merge(Config toMerge) {
        // Fills in only keys this config lacks, so existing values win over toMerge's values.
        for (ConfigurationOption key : toMerge.configs.keySet()) {
            if (!configs.containsKey(key)) {
                configs.put(key, toMerge.configs.get(key));
            }
        }
    }

    void empty() {
        configs.clear();
    }

    static Map<ConfigurationOption, Object> defaultConfigs() {
        // Builds a fresh map on each call, so callers may change the result without affecting
        // other callers.
        Map<ConfigurationOption, Object> defaults = new HashMap<>();
        defaults.put(ConfigurationOption.apiPath, CoreAmp.API_PATH);
        defaults.put(ConfigurationOption.debug, false);
        defaults.put(ConfigurationOption.domain, CoreAmp.DOMAIN);
        defaults.put(ConfigurationOption.key, "");
        defaults.put(ConfigurationOption.logLevel, LogLevel.WARN);
        defaults.put(ConfigurationOption.policies, new ArrayList<>());
        defaults.put(ConfigurationOption.userId, "");
        defaults.put(ConfigurationOption.samplingRate, DEFAULT_SAMPLING_RATE);
        defaults.put(ConfigurationOption.sessionTTL, DEFAULT_SESSION_TTL);
        defaults.put(ConfigurationOption.sessionLifetime, DEFAULT_SESSION_LIFETIME);
        defaults.put(ConfigurationOption.syncInterval, CoreAmp.DEFAULT_SYNC_INTERVAL);
        defaults.put(ConfigurationOption.timeout, DEFAULT_TIMEOUT);
        defaults.put(ConfigurationOption.ttl, SESSION_LEVEL_DECIDE_TTL);
        return defaults;
    }

    static Config defaultConfig() {
        return new Config(defaultConfigs());
    }

    private void loadWithConfigOptions(Map<ConfigurationOption, Object> newConfig) {
        // Takes the amp entry of the incoming map, which may be null; in that case events stay off
        // until set(amp, …) is called.
        if (ampRef == null) {
            ampRef = new WeakReference<>((SIAmp)newConfig.get(ConfigurationOption.amp));
        }

        for (ConfigurationOption option : ConfigurationOption.values()) {
            // For each option, a non-null incoming value wins, then a default if one exists; an
            // option with neither stays absent. For example, {timeout: 5000} yields timeout 5000
            // and domain CoreAmp.DOMAIN. No change events fire here.
            if (newConfig.get(option) != null) {
                configs.put(option, newConfig.get(option));
            } else if (defaultConfigs().containsKey(option)) {
                configs.put(option, defaultConfigs().get(option));
            }
        }
    }

    // loads only available configs in newConfig
    void load(Map<String, Object> newConfig) {
        // Incoming keys are matched by enum constant name, so keys with no matching constant are
        // ignored. A change event fires for each option stored.
        for (ConfigurationOption option : ConfigurationOption.values()) {
            Object config = newConfig.get(option.name());
            if (config != null) {
                configs.put(option, config);
                if (ampRef != null && ampRef.get() != null) {
                    ampRef.get().getEventHandler().trigger("change:" + option.name(), configs.get(option));
                }
            }
        }
    }

     /**
     * @param base config instance whose options are taken first
     * @param overrides config instance whose options replace those of base
     * @return instance of merged config
     */
    static Config merge(Config base, Config overrides) {
        // The result starts empty and its ampRef is unset, so it fires no change events until
        // set(amp, …) is called. Either argument may be null, and override entries replace base
        // entries for the same key.
        Config config = new Config();
        if (base != null) {
            config.configs.putAll(base.configs);
        }
        if (overrides != null) {
            config.configs.putAll(overrides.configs);
        }
        return config;
    }
}
