/*
 * Hands out one InMemoryStorage per namespace and key pair. The storage is created on the first
 * request and the same instance is returned on every later request for that pair.
 */
package amp.core;

import java.util.HashMap;
import java.util.Map;

class InMemoryStorageFactory implements StorageFactory {

    Map<String, Storage> map = new HashMap<>();

    @Override
    public Storage getStorageFor(String namespace, String key) {
        // The pair is joined with "_", so ("a_b", "c") and ("a", "b_c") map to the same storage.
        String mapKey = namespace + "_" + key;
        if (!map.containsKey(mapKey)) {
            map.put(mapKey, new InMemoryStorage());
        }
        return map.get(mapKey);
    }
}
