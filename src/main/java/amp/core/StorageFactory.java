package amp.core;

/**
 * General factory for creating {@link Storage} objects can be dependent on the environment.
 */
interface StorageFactory {
    /**
     * These names become part of storage names, so changing one orphans previously stored data.
     */
    String TYPE_SESSION = "session";
    String TYPE_AMP = "amp";
    String TYPE_HISTORY = "history";
    Storage getStorageFor(String customerId, String type);
}
