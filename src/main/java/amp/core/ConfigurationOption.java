/*
 * Keys of Config's option map. Config.load matches incoming string keys against these constant
 * names, so renaming a constant changes the accepted key.
 */
package amp.core;

public enum ConfigurationOption {
    apiPath,
    builtinEvents,
    debug,
    domain,
    key,
    logLevel,
    policies,
    samplingRate,
    sessionTTL,
    sessionLifetime,
    syncInterval,
    timeout,
    userId,
    storage,
    amp,
    created,
    extras,
    history,
    id,
    index,
    limit,
    name,
    options,
    properties,
    resumed,
    ttl,
    updated,
    version
}
