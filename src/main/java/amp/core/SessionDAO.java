package amp.core;

import amp.shaded.json.JSONArray;
import amp.shaded.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * DAO (Data access object) for sessions.
 * Provides set of methods for restoring and storing {@link Session} and related data in {@link Storage} object.
 */
public class SessionDAO {
    private static final String TAG = SessionDAO.class.getName();
    /**
     * Sentinel stored under LIFETIME_KEY meaning no age limit from creation; only the idle ttl
     * since the last update then applies.
     */
    static final long UNLIMITED_LIFETIME = -1;
    static final String LIFETIME_KEY = "lifetime";

    private Storage sessionStorage;
    private SessionEventHistory history;

    SessionDAO(Storage sessionStorage, Storage historyStorage) {
        this.sessionStorage = sessionStorage;
        this.history = new SessionEventHistory(historyStorage);
    }

    /**
     * @return Valid session from storage or null if it is absent or invalid;
     * @param config - config to be used in session policy allocation
     * @param userId - identifier for the user associated with the session
     */
    Session getSessionIfValid(Config config, String userId) {
        // A stored id marks a saved session; without it no other field is read.
        String sessionId = sessionStorage.getString("id");
        if (sessionId == null) return null;

        long updated = sessionStorage.getLong("updated");
        long created = sessionStorage.getLong("created");
        long ttl = sessionStorage.getLong("ttl"); 
        long now = System.currentTimeMillis(); 

        // ttl is measured from the last update, not from creation. Example: updated 1000, ttl 500,
        // now 1500 gives 500 >= 500, so the session is rejected.
        if (now - updated >= ttl) {
            Log.debug(TAG, "Failed to deserialize session. Session is expired.");
            return null;
        }

        // If lifetime is not set, defaults to unlimited session lifetime
        long lifetime = sessionStorage.contains(LIFETIME_KEY) ? sessionStorage.getLong(LIFETIME_KEY) : UNLIMITED_LIFETIME;
        // Absolute cap counted from creation, independent of activity. Example: created 0,
        // lifetime 3600000, now 3600000 is already expired.
        if (lifetime != UNLIMITED_LIFETIME && now - created >= lifetime) {
            Log.debug(TAG, "Failed to deserialize session. Session lifetime is expired.");
            return null;
        }

        String restoredUserId = sessionStorage.getString("userId");
        // A null userId skips this check, so whatever user was stored is accepted.
        if (userId != null && !userId.equals(restoredUserId)) {
            Log.error(TAG, "Failed to deserialize session. The value of user_id is required.");
            return null;
        }

        int index = sessionStorage.getInt("index");
        // The allocation round-trips through a float, so a restored value may differ slightly from
        // the original double; an absent key yields null rather than a numeric default.
        Double defaultPolicyAllocation = sessionStorage.contains("defaultPolicyAllocation") ?
                (double) sessionStorage.getFloat("defaultPolicyAllocation") : null;
        // Stored lower-case, so it is upper-cased back; a name that matches no constant makes
        // valueOf throw IllegalArgumentException.
        SessionPolicyType sessionPolicyType = sessionStorage.contains("policyType") ?
                SessionPolicyType.valueOf(sessionStorage.getString("policyType").toUpperCase()) : null;
        return new Session(sessionId, restoredUserId, created, updated, ttl, lifetime, index, defaultPolicyAllocation, sessionPolicyType, config);
    }

    /**
     * Store session data in storage
     * @param session - object to be stored
     */
    void persistSession(Session session) {
        // Optional fields below are removed when null so a later read restores null instead of a
        // value left from an earlier session.
        sessionStorage.setString("id", session.id);
        sessionStorage.setLong("ttl", session.ttl);
        sessionStorage.setLong(LIFETIME_KEY, session.lifetime);
        sessionStorage.setInt("index", session.index);
        sessionStorage.setString("userId", session.userId);
        sessionStorage.setLong("updated", session.updated);
        sessionStorage.setLong("created", session.created);
        SessionPolicyType sessionPolicyType = session.getSessionPolicyType();
        if(sessionPolicyType != null){
            // Written lower-case, matching the toUpperCase in getSessionIfValid.
            sessionStorage.setString("policyType", sessionPolicyType.name().toLowerCase());
        } else {
            sessionStorage.remove("policyType");
        }

        if(session.defaultPolicyAllocation != null) {
            sessionStorage.setFloat("defaultPolicyAllocation",
                    session.defaultPolicyAllocation.floatValue());
        } else {
            sessionStorage.remove("defaultPolicyAllocation");
        }
    }

    /**
     * Updates cached decisions storage with fetched policyId and splits from config
     * Update policy type and session's allocation split
     * @param session
     * @param policyId - id of the policy that was selected
     */
    void updateSessionWithConfig(Session session, String policyId) {
        SessionPolicyType policyType = session.getSessionPolicyType();
        // Requires a non-null policy type, since name() is called on it.
        sessionStorage.setString("policyType", policyType.name().toLowerCase());
        if(session.defaultPolicyAllocation != null) {
            sessionStorage.setFloat("defaultPolicyAllocation", session.defaultPolicyAllocation.floatValue());
        } else {
            sessionStorage.remove("defaultPolicyAllocation");
        }

        // Only cached decisions that lack a policyId are stamped; an existing policyId is kept.
        List<String> decisionKeys = cachedDecisionKeys();

        for(String key: decisionKeys) {
            JSONObject decision = sessionStorage.getJson(key);
            if(!decision.has("policyId")) {
                decision.put("policyId", policyId);
                sessionStorage.setString(key, decision.toString());
            }
        }
    }

    /**
     * Updates session in storage.
     * @param session - object to be stored
     */
    void updateSession(Session session) {
        // Only the update time is written, which restarts the ttl window.
        sessionStorage.setLong("updated", session.updated);
    }

    /**
     * Updates session in storage and stores event in history storage.
     * @param session - object to be stored
     * @param event - object to be stored in history
     */
    void appendEventToHistory(Session session, ExpressionEvent event) {
        // Index and update time are stored before the event is recorded in history.
        sessionStorage.setLong("updated", session.updated);
        sessionStorage.setInt("index", session.index);
        getHistory().updateEventBasedOnHistory(event);
    }

    /**
     * Save decision into the storage if time-to-live is not zero.
     * @param rankSessionResult - decision.
     * @param timeToLive - in milliseconds.
     */
    void saveDecision(Session.RankSessionResult rankSessionResult, long timeToLive) {
        // Zero means do not cache; any other value, negative included, is stored as given.
        if (timeToLive != 0) {
            JSONObject decisionJson = new JSONObject();
            // ts together with ttl lets a reader tell how old the cached decision is.
            decisionJson.put("ts", System.currentTimeMillis());
            decisionJson.put("ttl", timeToLive);
            decisionJson.put("indexes", rankSessionResult.indexes);
            decisionJson.put("ruleIndex", rankSessionResult.ruleIndex);
            decisionJson.put("policyId", rankSessionResult.policyId);
            decisionJson.put("decision", rankSessionResult.rankedCandidates);
            sessionStorage.setString(
                    decisionIdForStorage(rankSessionResult.name, rankSessionResult.candidates),
                    decisionJson.toString()
            );
        }
    }

    /**
     * Returns decision from storage based on arguments.
     * @param decisionName - name of the decision
     * @param candidates - candidates to decide with
     * @return decision data
     */
    JSONObject getCachedDecisionJson(String decisionName, Candidates candidates) {
        String id = decisionIdForStorage(decisionName, candidates);
        return sessionStorage.getJson(id);
    }

    /**
     * Returns decision from storage based on key.
     * @param key - generated decision key
     * @return decision data
     */
    JSONObject getCachedDecisionJson(String key) {
        return sessionStorage.getJson(key);
    }

    /**
     * Updates cached decision in storage.
     * @param name - name of the decision
     * @param candidates - candidates to decide with
     * @param value - decision data
     */
    void updateCachedDecision(String name, Candidates candidates, JSONObject value) {
        // Refreshing ts restarts the age of the cached decision.
        value.put("ts", System.currentTimeMillis());
        sessionStorage.setString(decisionIdForStorage(name, candidates), value.toString());
    }

    private String decisionIdForStorage(String name, Candidates candidates) {
        // The key depends only on the hash of name and raw candidates joined without a separator,
        // so pairs with equal concatenation or equal hash share one key and the later write
        // replaces the earlier.
        int hash = (name + candidates.getRaw().toString()).hashCode();
        return (Session.CACHED_DECISION_KEY + hash);
    }

    /**
     * Empties session and history storage
     */
    void clear() {
        // history.empty also resets the cached hasContext flag, which emptying the storage alone
        // would not.
        sessionStorage.empty();
        history.empty();
    }

    /**
     * @return all cached decision keys in storage
     */
    List<String> cachedDecisionKeys() {
        List<String> keys = new ArrayList<>();

        for(String key : sessionStorage.getAll().keySet()) {
            // The prefix must stay identical to the one in decisionIdForStorage, or cached
            // decisions are missed.
            if(key.startsWith(Session.CACHED_DECISION_KEY))
                keys.add(key);
        }

        return keys;
    }

    /**
     * @return history object
     */
    SessionEventHistory getHistory() {
        return history;
    }

    /**
     * Expression history implementation based on stored data in {@link Storage} object.
     * Events are stored as key-value, where key is derived from the event and value is event itself.
     */
    static class SessionEventHistory extends EventHistory {
        /**
         * Once storage holds MAX_EVENTS_COUNT entries, each add first evicts one random entry,
         * keeping the count at or below 500.
         */
        static final int MAX_EVENTS_COUNT = 500;

        private Random random = new Random();
        private Storage historyStorage;
        private Boolean hasContext;

        SessionEventHistory(Storage historyStorage) { this.historyStorage = historyStorage; }

        @Override
        ExpressionEvent getObserveEvent(String name) {
            // getObserveEvent passes true and getDecideEvent passes false, so the same name maps
            // to separate keys for the two lookups.
            String storageKey = storageKey(name, true);
            JSONObject rawEvent = historyStorage.getJson(storageKey);
            if (rawEvent != null) return ExpressionEvent.parseEvent(rawEvent);
            return null;
        }

        @Override
        ExpressionEvent getDecideEvent(String name) {
            String storageKey = storageKey(name, false);
            JSONObject rawEvent = historyStorage.getJson(storageKey);
            if (rawEvent != null) return ExpressionEvent.parseEvent(rawEvent);
            return null;
        }

        @Override
        void addEvent(ExpressionEvent event) {
            if(event.isObserve()) {
                // Only observe events set the flag; otherwise it keeps its value, which may still
                // be unset and computed later.
                this.hasContext = true;
            }
            // Eviction runs before the write even when the new key already exists, so overwriting
            // a key can lower the count by one.
            removeEventIfNeeded();
            String storageKey = storageKeyForEvent(event);
            historyStorage.setString(storageKey, event.serialize().toString());
        }

        void removeEventIfNeeded() {
            Set<String> keys = historyStorage.getAll().keySet();
            int historyCount = keys.size();

            if (historyCount < MAX_EVENTS_COUNT) return;

            // Picks a position in [0, historyCount) and removes the key found at that position in
            // the key set's iteration order; with 500 keys, any of positions 0 to 499.
            int randomNumber = random.nextInt(historyCount);
            int i = 0;

            for(String key: keys) {
                if(i == randomNumber) {
                    historyStorage.remove(key);
                    break;
                }
                i++;
            }
        }

        void addAllEventsFromJson(JSONArray jsonArray) {
            // Replaces all history; a null array leaves it empty and unparsable entries are
            // skipped with a warning. hasContext is then computed again from what is stored.
            historyStorage.empty();
            this.hasContext = null;
            if(jsonArray != null) {
                ExpressionEvent event;
                for (int i = 0; i < jsonArray.length(); i++) {
                    event = ExpressionEvent.parseEvent(jsonArray.getJSONObject(i));
                    if (event != null) {
                        addEvent(event);
                    } else {
                        Log.warning(TAG, "Event format is invalid: " + jsonArray.get(i));
                    }
                }
            }
        }

        int size() {
            return historyStorage.getAll().size();
        }

        boolean hasContext() {
            // Computed once and then cached; any stored entry counts, not only observe events.
            if (hasContext == null) {
                // Check if there is any event history without looping
                hasContext = !(historyStorage.getAll().isEmpty());
            }

            return hasContext;
        }

        JSONArray getAllEvents() {
            JSONArray allRawEvents = new JSONArray();

            for(Object rawEvent: historyStorage.getAll().values()) {
                // Only String values are parsed; each must hold valid JSON or the JSONObject
                // constructor throws.
                if(rawEvent instanceof String) {
                    allRawEvents.put(new JSONObject((String)rawEvent));
                }
            }

            return allRawEvents;
        }

        private void empty() {
            // Set to false so hasContext reports an empty history without reading storage again.
            this.hasContext = false;
            historyStorage.empty();
        }

        @Override
        public String toString() {
            return "SessionEventHistory{" +
                    "count=" + historyStorage.size() +
                    '}';
        }
    }
}
