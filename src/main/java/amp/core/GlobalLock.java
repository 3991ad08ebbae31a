package amp.core;

/**
 * An enum to lock the whole App
 */
enum GlobalLock {
    /**
     * One shared monitor; blocks that synchronize on INSTANCE never run at the same time.
     */
    INSTANCE
}
