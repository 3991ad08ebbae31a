/*
 * Reads and writes the last synced config through a Storage, keeping its policies, version and
 * sync time under three separate keys. persistNewConfig does the writing; each getter returns null
 * when its key was never stored.
 */
package amp.core;

import amp.shaded.json.JSONArray;

import java.util.List;

/**
 * DAO for the synced config: its policies, version and the time of the last sync.
 */
class AmpDAO {
    private static final String POLICIES_KEY = "policies";
    private static final String VERSION_KEY = "version";
    private static final String LAST_SYNC_KEY = "lastSync";

    private Storage storage;

    AmpDAO(Storage storage) {
        this.storage = storage;
    }

    void persistNewConfig(Config config, long time) {
        Object policies = config.get(ConfigurationOption.policies);
        // Policies are stored as a JSON array string only when the value is a List; otherwise the
        // previously saved policies stay in place.
        if (policies instanceof List) {
            storage.setString(POLICIES_KEY, new JSONArray((List) policies).toString());
        }
        Object version = config.get(ConfigurationOption.version);
        if (version instanceof Integer) {
            storage.setInt(VERSION_KEY, (Integer) version);
        }
        // The sync time is written even when neither policies nor version were.
        storage.setLong(LAST_SYNC_KEY, time);
    }

    JSONArray getSavedPolicies() {
        String policies = storage.getString(POLICIES_KEY);
        return policies != null ? new JSONArray(policies) : null;
    }

    Integer getSavedConfigVersion() {
        return storage.contains(VERSION_KEY) ? storage.getInt(VERSION_KEY) : null;
    }

    Long getLastSyncTimestamp() {
        return storage.contains(LAST_SYNC_KEY) ? storage.getLong(LAST_SYNC_KEY) : null;
    }
}
