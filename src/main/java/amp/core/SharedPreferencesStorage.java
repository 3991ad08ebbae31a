/*
 * Implements Storage over one Android SharedPreferences file per customer and type, committing
 * each write through its own editor with apply().
 */
package amp.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Storage implementation with {@link SharedPreferences}
 */
class SharedPreferencesStorage extends Storage {
    private static final String storagePrefix = "AmpAndroid_";
    private SharedPreferences sharedPreferences;

    SharedPreferencesStorage(Context context, String customerId, String type) {
        // For example, customer "c1" and type "session" give "AmpAndroid_c1_session", so each
        // customer and type gets a separate file.
        String name = storagePrefix + customerId + "_" + type;
        this.sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override
    String getString(String key) {
        return sharedPreferences.getString(key, null);
    }

    @Override
    long getLong(String key) {
        // Missing keys read as -1, so an absent value looks the same as a stored -1 unless
        // contains() is checked.
        return sharedPreferences.getLong(key, -1);
    }

    @Override
    int getInt(String key) {
        return sharedPreferences.getInt(key, -1);
    }

    @Override
    float getFloat(String key) {
        return sharedPreferences.getFloat(key, -1f);
    }

    @Override
    void setString(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following get already sees the new value.
        sharedPreferences.edit().putString(key, value).apply();
    }

    @Override
    void setLong(String key, long value) {
        sharedPreferences.edit().putLong(key, value).apply();
    }

    @Override
    void setFloat(String key, float value) { sharedPreferences.edit().putFloat(key, value).apply(); }

    @Override
    void setInt(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }

    @Override
    void remove(String key) {
        sharedPreferences.edit().remove(key).apply();
    }

    @Override
    void empty() { sharedPreferences.edit().clear().apply(); }

    @Override
    int size() { return sharedPreferences.getAll().size(); }

    @Override
    boolean contains(String key) {
        return sharedPreferences.contains(key);
    }

    @Override
    Map<String, ?> getAll() {
        // SessionDAO scans this map for cached-decision keys and stored history events.
        return sharedPreferences.getAll();
    }
}
