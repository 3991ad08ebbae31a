/*
 * Implements Storage with a plain map in memory. The typed getters cast whatever object is stored
 * under the key. For a missing key, the long, int and float getters fail on unboxing null. A value
 * of another boxed type throws ClassCastException, while getString returns null for a missing key.
 */
package amp.core;

import java.util.HashMap;
import java.util.Map;

class InMemoryStorage extends Storage {

    private Map<String, Object> store;

    InMemoryStorage() {
        store = new HashMap<>();
    }

    InMemoryStorage(Map<String, Object> store) {
        if (store == null) {
            this.store = new HashMap<>();
        } else {
            // The passed map is used directly, so writes through this storage are visible to
            // whoever holds that map.
            this.store = store;
        }
    }

    @Override
    public String getString(String key) {
        return (String) store.get(key);
    }

    @Override
    public long getLong(String key) {
        return (Long) store.get(key);
    }

    @Override
    int getInt(String key) {
        return (Integer) store.get(key);
    }

    @Override
    float getFloat(String key) {
        return (Float) store.get(key);
    }

    @Override
    public void setString(String key, String value) {
        store.put(key, value);
    }

    @Override
    public void setLong(String key, long value) {
        store.put(key, value);
    }

    @Override
    void setFloat(String key, float value) {
        store.put(key, value);
    }

    @Override
    void setInt(String key, int value) {
        store.put(key, value);
    }

    @Override
    public void remove(String key) {
        if (store.get(key) != null) {
            store.remove(key);
        }
    }

    @Override
    public Map<String, ?> getAll() {
        // Returns the live backing map, so changes made by the caller affect this storage.
        return store;
    }

    @Override
    public void empty() {
        store.clear();
    }

    @Override
    public int size() {
        return store.size();
    }

    @Override
    public boolean contains(String key) {
        return store.containsKey(key);
    }
}
