/*
 * Central client object. It merges caller options over defaults, wires up network, persistence and
 * policy managers, and keeps its config in sync with the server. Each sync sends a config request.
 * A success event loads the returned map into config, persists it and fires a sync-success event.
 * Listeners registered in the constructor refresh policies and reschedule periodic syncs when
 * those events arrive. Sessions are resumed from storage when still valid, or started fresh. Most
 * public entry points lock on GlobalLock.INSTANCE.
 */
package amp.core;

import amp.shaded.json.JSONArray;
import amp.shaded.json.JSONObject;
import amp.utils.Utils;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class CoreAmp extends SIAmp implements SnapshotDelegate {
    private static final String TAG = CoreAmp.class.getName();
    private static final String POLICIES_TOTAL_COUNT_KEY = "policiesCount";
    private static final String POLICIES_TOTAL_ALLOCATION_KEY = "policiesAllocation";
    static final String API_PATH = "/api/core/v1";
    static final String DOMAIN = "https://amp.ai";
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, which is thirty minutes.
     */
    static final long DEFAULT_SYNC_INTERVAL = 30 * 60 * 1000;

    private Config config;
    private EventHandler eventHandler;
    private PersistenceManager persistenceManager;
    private Session session;
    private PlatformConfig platformConfig;
    String key;
    NetworkManager networkManager;
    private int syncInterval;
    private boolean configUpdated = false;
    private PolicyManager policyManager;
    private ScheduledFuture syncScheduledFuture;
    /**
     * A single thread runs both the periodic syncs and the loadRules timeouts, so those tasks
     * never run concurrently.
     */
    private ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(1);


    protected CoreAmp(String key, Config config, PlatformConfig platformConfig) {
        eventHandler = new EventHandlerImpl();

        {
            // initializing debug mode.
            if (config != null) {
                // Read from the caller's raw config before merging with defaults, so only an
                // explicit true turns on debug logging for the rest of construction.
                Object debug = config.get(ConfigurationOption.debug);
                if (debug != null && debug instanceof Boolean && (Boolean) debug) {
                    Log.setLogLevel(LogLevel.DEBUG);
                }
            }
        }

        this.key = key;
        this.platformConfig = platformConfig;

        configUpdated = false;

        // Must come after key is assigned, because buildConfig stores this.key. It also relies on
        // eventHandler already existing, because set fires events through this instance.
        this.config = buildConfig(config);

        networkManager = new NetworkManager(
            this.config.get(ConfigurationOption.domain) + "" + this.config.get(ConfigurationOption.apiPath),
            (int) this.config.get(ConfigurationOption.timeout),
            key,
            eventHandler,
                getPlatformConfig()
        );
        persistenceManager = new PersistenceManager(key, platformConfig.getStorageFactory());

        // initializing policies manager
        {
            // Defaults supply an empty policies list. Unless the caller passed a config with
            // non-empty policies, policyManager stays null and getPolicyManager later builds it
            // from saved policies.
            Object policies = null;
            if (config != null) {
                policies = this.config.get(ConfigurationOption.policies);
            }
            if (policies != null && policies instanceof ArrayList && ((ArrayList)policies).size() != 0) {
                policyManager = new PolicyManager(new JSONArray(policies));
            }
        }

        // Calling set here also fires "change:version", since buildConfig has already attached
        // this instance.
        this.config.set(ConfigurationOption.version, getAmpDAO().getSavedConfigVersion());

        eventHandler.on(EventHandler.CHANGE_POLICIES_EVENT_NAME, new EventHandlerCallback() {
            @Override
            public void call(Object data) {
                // Goes through getPolicyManager, so the manager is created first if it is still
                // null.
                CoreAmp.this.getPolicyManager().refresh(data);
            }
        });

        eventHandler.on(EventHandler.CHANGE_SYNC_INTERVAL_EVENT_NAME, new EventHandlerCallback() {
            @Override
            public void call(Object data) {
                // The payload must be an Integer; any other type makes the cast throw.
                CoreAmp.this.setSyncInterval((int)data);
            }
        });

        Log.setInternalLogger(new InternalSystemLogger(networkManager, this));

        // Subscribed before the first sync so that sync's success result is handled.
        subscribeForConfigFetchResult();
        sync();
    }

    /**
     * Constructs core instance with the given key and config.
     * Config may be null, in which case defaults are used.
     */
    public CoreAmp(String key, Config config) {
       this(key, config, new PlatformConfig());
    }

    public Session session(String id) {
        // Uses the fixed 15-minute default (900,000 ms) rather than the configured sessionTTL,
        // unlike startNewSession(String).
        return session(id, Config.DEFAULT_SESSION_TTL);
    }

    public Session session(String id, long timeoutSynchronizationInterval) {
        synchronized (GlobalLock.INSTANCE) {
            // A stored session that is valid under the current config is reused; otherwise the
            // stored data is cleared and a new session is created.
            Session existing = getSessionDAO().getSessionIfValid(config, id);
            if (existing != null) {
                setSession(existing);
                Log.debug(TAG, "Existing session is resumed");
                return existing;
            }

            startNewSession(id, timeoutSynchronizationInterval);
            return session;
        }
    }

    void startNewSession(String id, long timeoutSynchronizationInterval) {
        getSessionDAO().clear();

        // Read through Number, so either an Integer or a Long stored value works.
        long sessionLifetime = ((Number) config.get(ConfigurationOption.sessionLifetime)).longValue();
        Session newSession = new Session(config, id, timeoutSynchronizationInterval, sessionLifetime);
        Log.debug(TAG, "New session is started");
        setSession(newSession);
    }

    public void startNewSession(String id) {
        synchronized (GlobalLock.INSTANCE) {
            // Takes the interval from the configured sessionTTL option.
            long timeoutSynchronizationInterval = ((Number) config.get(ConfigurationOption.sessionTTL)).longValue();
            startNewSession(id, timeoutSynchronizationInterval);
        }
    }

    public void startNewSession() {
        startNewSession(null);
    }

    public interface CompletionListener {
        void onCompleted(Throwable error);
    }

    /**
     * If policies are already present, the callback runs at once on the caller's thread and no
     * timeout is scheduled. Otherwise it runs exactly once, on the first of config success, config
     * failure or timeout.
     */
    public void loadRules(final long timeoutMillis, final CompletionListener callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback must not be null.");
        }
        final AtomicBoolean callbackCalled = new AtomicBoolean(false);
        synchronized (GlobalLock.INSTANCE) {
            if (triggerCallbackIfPoliciesAvailable(callback)) {
                return;
            }

            EventHandlerCallback successOrErrorHandler = new EventHandlerCallback() {
                @Override
                public void call(Object data) {
                    // The getAndSet guard makes the success event, the failure event and the
                    // timeout race safely, so only the first one reaches the callback.
                    if (callbackCalled.getAndSet(true)) {
                        return;
                    }
                    // Success and failure both report a null error; only the timeout passes an
                    // exception.
                    callback.onCompleted(null);
                }
            };

            eventHandler.once(EventHandler.CONFIG_SUCCESS_EVENT_NAME, successOrErrorHandler);
            eventHandler.once(EventHandler.CONFIG_FAIL_EVENT_NAME, successOrErrorHandler);

            sync();
        }
        // Scheduled after the lock is released; it fires timeoutMillis later with a
        // TimeoutException unless a config event came first.
        scheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                if (callbackCalled.getAndSet(true)) return;
                Log.debug(TAG, "Timeout executing loadRules");
                callback.onCompleted(new TimeoutException());
            }
        }, timeoutMillis, TimeUnit.MILLISECONDS);

    }

    private boolean triggerCallbackIfPoliciesAvailable(final CompletionListener callback) {
        // May create the policy manager lazily from storage; any non-empty policy list counts as
        // loaded.
        if (getPolicyManager().policies.isEmpty()) {
            return false;
        }
        Log.debug(TAG, "Rules are loaded");
        callback.onCompleted(null);
        return true;
    }

    private Config buildConfig(Config config) {
        // Entries from the caller's config replace the defaults; a null caller config leaves only
        // the defaults.
        Config fullConfig = Config.merge(Config.defaultConfig(), config);
        fullConfig.set(ConfigurationOption.amp, this);
        fullConfig.set(ConfigurationOption.key, key);
        return fullConfig;
    }

    private void setSyncInterval(int newValue) {
        synchronized (GlobalLock.INSTANCE) {
            // Reschedules only when the value actually changes. The old task is cancelled without
            // interrupting a sync already in progress.
            if (syncInterval != newValue) {
                syncInterval = newValue;
                if (syncScheduledFuture != null) {
                    syncScheduledFuture.cancel(false);
                }
                final long period = newValue;
                long initialDelay = period;

                long now = System.currentTimeMillis();
                Long lastSyncTimestamp = getAmpDAO().getLastSyncTimestamp();
                // The first run is shortened by the time since the last sync. With a period of
                // 1,800,000 and a last sync 600,000 ms ago, the first run comes after 1,200,000
                // ms. A last sync older than the period, or one in the future, keeps the full
                // period.
                if (lastSyncTimestamp != null) {
                    long timeDiff = now - lastSyncTimestamp;
                    if (timeDiff > 0) {
                        long adjustedDelay = period - timeDiff;
                        if (adjustedDelay > 0) {
                            // Only wait for the rest of the period left since the last sync.
                            initialDelay = adjustedDelay;
                        }
                    }
                }
                // With a fixed delay, each later sync starts one period after the previous sync()
                // returns.
                syncScheduledFuture = scheduledExecutor.scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        sync();
                    }
                }, initialDelay, period, TimeUnit.MILLISECONDS);
            }
        }
    }

    @Override
    void sync() {
        synchronized (GlobalLock.INSTANCE) {
            // Reset so that isConfigUpdated reports only a success that arrives after this
            // request.
            configUpdated = false;
            eventHandler.trigger("config:sync:start", config);
            networkManager.send(Request.configRequest());
        }
    }

    private void subscribeForConfigFetchResult() {
        eventHandler.on(EventHandler.CONFIG_SUCCESS_EVENT_NAME, new ConfigCallback() {
            @Override
            void onNewConfig(Map<String, Object> data) {
                configUpdated = true;
                // load fires "change:<option>" events for each option returned by the server.
                config.load(data);

                // Stores the merged config together with the current wall-clock time.
                getAmpDAO().persistNewConfig(config, System.currentTimeMillis());

                eventHandler.trigger(EventHandler.CONFIG_SYNC_SUCCESS_EVENT_NAME, config);
            }
        });
    }

    EventHistory getHistory() {
        // Needs a session to have been set, otherwise this throws NullPointerException.
        return session.getHistory();
    }

    void setSession(Session newSession) {
        // Only a session that differs by Utils.objEquals gets linked, persisted and reported;
        // passing the same session again does nothing.
        if (!Utils.objEquals(session, newSession)) {
            newSession.amp = this;
            session = newSession;
            getSessionDAO().persistSession(session);
            sessionDidChange();
        }
    }

    void sessionDidChange() {
        // for possible session dependent responsibilities.
        // Override this method in child classes.
    }

    AmpDAO getAmpDAO() {
        return persistenceManager.getAmpDAO();
    }

    SessionDAO getSessionDAO() {
        return persistenceManager.getSessionDAO();
    }

    EventHandler getEventHandler() {
        return eventHandler;
    }

    @Override
    PolicyManager getPolicyManager() {
        // Created lazily without locking: from saved policies when storage has them, otherwise
        // empty.
        if (policyManager == null) {
            JSONArray policies = getAmpDAO().getSavedPolicies();
            if (policies != null) {
                policyManager = new PolicyManager(policies);
            }
            else {
                policyManager = new PolicyManager();
            }
        }
        return policyManager;
    }

    PersistenceManager getPersistenceManager() {
        return persistenceManager;
    }

    NetworkManager getNetworkManager() {
        return networkManager;
    }

    Config getConfig() {
        return config;
    }

    String getKey() {
        return key;
    }

    public Session getSession() {
        synchronized (GlobalLock.INSTANCE) {
            return session;
        }
    }

    PlatformConfig getPlatformConfig() {
        return platformConfig;
    }

    boolean isConfigUpdated() {
        return configUpdated;
    }

    public JSONObject createSnapshot() {
        try {
            JSONObject obj;
            // Without a session, the snapshot holds only the key and the policy totals.
            if (session != null) {
                obj =  session.createSnapshot();
            }
            else {
                obj = new JSONObject();
            }
            obj.put("key", key);
            PolicyManager manager = getPolicyManager();
            obj.put(POLICIES_TOTAL_COUNT_KEY, manager.policies.size());
            obj.put(POLICIES_TOTAL_ALLOCATION_KEY, manager.getAllocation());
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    public static void main(String[] args) {

    }
}
