package amp.core;

/**
 * What Config and Session need from the instance that owns them. CoreAmp is the implementation.
 */
public abstract class SIAmp {

    abstract EventHandler getEventHandler();

    abstract Config getConfig();

    abstract boolean isConfigUpdated();

    abstract PolicyManager getPolicyManager();

    abstract String getKey();

    abstract PlatformConfig getPlatformConfig();

    abstract NetworkManager getNetworkManager();

    abstract PersistenceManager getPersistenceManager();

    public abstract Session getSession();

    abstract void sync();
}
