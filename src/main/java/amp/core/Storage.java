package amp.core;

import amp.shaded.json.JSONObject;

import java.util.Map;

/**
 * General storage abstract for data. Can be implemented in different ways based on platform.
 * @see SharedPreferencesStorage example on Android platform.
 */
abstract class Storage {

    /**
     * What numeric getters return for an absent key is left to the implementation; use contains
     * when absence matters.
     */
    abstract String getString(String key);
    abstract long getLong(String key);
    abstract int getInt(String key);
    abstract float getFloat(String key);
    abstract void setString(String key, String value);
    abstract void setLong(String key, long value);
    abstract void setInt(String key, int value);
    abstract void setFloat(String key, float value);
    abstract void remove(String key);
    abstract void empty();
    abstract int size();
    abstract boolean contains(String key);
    abstract Map<String, ?> getAll();

    /**
     * Returns null only for an absent key; a stored string that is not valid JSON makes the
     * JSONObject constructor throw.
     */
    JSONObject getJson(String key) {
        String string = getString(key);
        return (string != null ? new JSONObject(string) : null);
    }

}
