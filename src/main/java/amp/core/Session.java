/*
 * Represents one user session that picks a candidate combination for named decisions and records
 * observations, sending each as a request tagged with session parameters. decide first tries a
 * stored decision from session storage, otherwise ranks the candidates through a policy chosen by
 * the policy manager, then attaches a probability vector over the candidates and passes the body
 * to sendRequest; observe builds its body from flattened properties and sends it the same way.
 * sendRequest applies per-user sampling, increments the session index, stamps updated and appends
 * the event to the stored history. decide, observe, serialize and the main constructor all
 * synchronize on GlobalLock.INSTANCE. The session's policy type comes from serialized state, from
 * loaded policies at construction, or later from config sync callbacks.
 */
package amp.core;

import amp.shaded.json.JSONArray;
import amp.shaded.json.JSONObject;
import amp.utils.Pair;
import amp.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Session implements SnapshotDelegate {

    private static final String TAG = Session.class.getName();

    private static final String CRC_KEY = "crc";
    private static final String LIMIT_KEY = "limit";
    private static final String TIMEOUT_KEY = "timeout";
    private static final String HISTORY_KEY = "history";

    /**
     * Equals 86,400,000 ms, measured from created in the config-failure callback.
     */
    private final static long POLICY_WAIT_TIME_MS = 1000 * 60 * 60 * 24;

    static final String INDEX_KEY = "index";
    static final String ID_KEY = "id";
    static final String USER_ID_KEY = "userId";
    static final String CREATED_KEY = "created";
    static final String UPDATED_KEY = "updated";
    static final String TTL_KEY = "ttl";
    static final String CANDIDATES_KEY = "candidates";
    static final String IRREGULAR_KEY = "irregular";
    static final String REQUEST_SENT_EVENT_NAME = "request:sent";
    static final String CONFIG_VERSION_KEY = "configVersion";
    static final String SESSION_ID_KEY = "sessionId";
    static final String CLIENT_INFO_KEY = "clientInfo";
    static final String PAX_KEY = "pax";
    static final String INDEXES_KEY = "indexes";
    static final String CACHED_KEY = "cached";
    static final String CONTEXTUAL_KEY = "contextual";
    static final String UNCONTEXTUAL_KEY = "uncontextual";
    static final String SAVED_CONFIG_NAME = "savedconfig";
    static final String NO_CONFIG_NAME = "noconfig";
    static final String KIND_KEY = "kind";
    static final String RULE_INDEX_KEY = "ruleIndex";
    static final String DEFAULT_POLICY_ALLOCATION_KEY = "defaultPolicyAllocation";
    static final String CLIENT_NAME_KEY = "name";
    static final String CURRENT_VERSION_KEY = "version";
    static final String CURRENT_VERSION_NUMBER_KEY = "versionNumber";

    static final String NAME_KEY = "name";
    static final String DECISION_KEY = "decision";
    static final String PROPERTIES_KEY = "properties";
    static final String TS_KEY = "ts";
    static final String KEY_PROJECT_KEY = "key";
    static final String SESSION_TTL_KEY = "sessionTTL";
    static final String CACHED_DECISION_KEY = "si-amp-cached-decision-";
    static final String DECISION_TTL_KEY = "decisionTTL";
    static final String SESSION_LIFETIME_KEY = "sessionLifetime";
    static final String POLICY_TYPE_KEY = "policyType";
    static final String POLICY_ID_KEY = "policyId";

    /**
     * Session identifier; it also feeds the policy selection key in rankAll and the type
     * assignment through getTypeAndAllocation.
     */
    String id;
    private SessionPolicyType sessionPolicyType;
    /**
     * Request sequence counter, incremented by jsonWithSessionParams for every decide or observe,
     * including sampled-out ones, and persisted by serialize.
     */
    int index;
    long created;
    /**
     * Time of the last request; ttlExpired and deserialize measure idle time from it.
     */
    long updated;
    /**
     * Maximum idle time in ms, counted from updated.
     */
    long ttl;
    /**
     * Maximum age in ms, counted from created, or SessionDAO.UNLIMITED_LIFETIME to turn the age
     * check off.
     */
    long lifetime;
    String userId;
    Config config;
    SIAmp amp;
    /**
     * Default policy share recorded when this session got its type; fillProbabilities compares it
     * with the current default share to scale other policies.
     */
    Double defaultPolicyAllocation;

    /**
     * Output of rankAll, or rebuilt from a cached entry, read by jsonForRank, by storage when
     * saving and by decide for the returned candidate; indexes point into the candidates' cross
     * product.
     */
    static class RankSessionResult {
        Candidates candidates;
        String name;
        List<Map<String, Object>> rankedCandidates;
        String policyId;
        List<Integer> indexes;
        int ruleIndex;
    }

    private Session(String id, String userId, long created, long updated, long ttl, long lifetime, Double defaultPolicyAllocation,
            SessionPolicyType sessionPolicyType, Config config) {
        this(id, userId, created, updated, ttl, lifetime, 0, defaultPolicyAllocation, sessionPolicyType, config);
    }

    /**
     * setupSessionPolicyType must run last, because it reads amp, id and sessionPolicyType. The
     * amp instance is read from the ConfigurationOption.amp entry of the caller's config.
     */
    Session(String id, String userId, long created, long updated, long ttl, long lifetime, int sequenceNumber,
            Double defaultPolicyAllocation, SessionPolicyType sessionPolicyType, Config config) {
        synchronized (GlobalLock.INSTANCE) {
            this.config = Config.merge(Config.defaultConfig(), config);
            this.amp = (SIAmp) config.get(ConfigurationOption.amp);

            this.id = id;
            this.userId = userId;
            this.created = created;
            this.updated = updated;
            this.index = sequenceNumber;
            this.ttl = ttl;
            this.lifetime = lifetime;
            this.defaultPolicyAllocation = defaultPolicyAllocation;
            this.sessionPolicyType = sessionPolicyType;
            setupSessionPolicyType();
        }
    }

    /**
     * Creates a fresh session: random id, a five-character random user id when none is given,
     * created and updated both now, and the default TTL when ttlMs is null. Policy type starts
     * null, so it is resolved from loaded policies or a later config sync.
     */
    Session(Config config, String userId, Long ttlMs, long lifetime) {
        this(Utils.randomString(),
                userId != null ? userId : Utils.randomString(5),
                System.currentTimeMillis(),
                System.currentTimeMillis(),
                ttlMs != null ? ttlMs : Config.DEFAULT_SESSION_TTL,
                lifetime,
                null,
                null,
                config);
    }

    public Map<String, Object> decide(String name, Map<String, List<Object>> parameters) {
        return decide(name, parameters, null);
    }

    /**
     * Never throws: invalid input returns the fallback from validate, and any exception returns
     * the decision already chosen or else the first combination.
     */
    public Map<String, Object> decide(String name, Map<String, List<Object>> parameters,
                                      Config config) {
        synchronized (GlobalLock.INSTANCE) {
            if (config == null) {
                config = new Config();
            }
            config.merge(amp.getConfig());
            Pair<Throwable, Map<String, Object>> invalidInput = validate(name, parameters);
            if (invalidInput != null) {
                Log.error(TAG, "Error executing decide. Invalid input: " + invalidInput.first);
                return invalidInput.second;
            }

            Candidates candidates = new Candidates(parameters);
            Map<String, Object> decision = null;
            try {
                long now = System.currentTimeMillis();
                boolean irregular = false;
                String kind = NO_CONFIG_NAME;

                JSONObject decisionInfo;
                double[] pax;
                // The ttl option is used only when it is an Integer; otherwise the session-level
                // constant applies, and getCachedDecisionIfValid then skips the age test.
                Object sessionLevelTTL = config.get(ConfigurationOption.ttl);
                int decideTTL = Config.SESSION_LEVEL_DECIDE_TTL;
                if (sessionLevelTTL != null && (sessionLevelTTL instanceof Integer)) {
                    decideTTL = (Integer) sessionLevelTTL;
                }

                // A stored decision for the same name and candidates is reused while valid, so
                // repeated decide calls return the same combination.
                JSONObject cachedDecision = getStorage().getCachedDecisionJson(name, candidates);
                Map<String, Object> cachedDecisionFromDB = getCachedDecisionIfValid(cachedDecision);

                if (cachedDecisionFromDB != null) {
                    Log.debug(TAG, "Using cached decision: " + cachedDecisionFromDB);
                    Log.debug(TAG, "PAX fallback: using cached decision");

                    // Storage is refreshed before the request body is rebuilt from the cached
                    // entry's indexes, rule index and policy id.
                    getStorage().updateCachedDecision(name, candidates, cachedDecision);
                    decisionInfo = getBodyForRequestFrom(name, candidates, cachedDecision);
                    decision = cachedDecisionFromDB;
                    Integer index = (Integer) Utils.jsonToList(
                            cachedDecision.getJSONArray(INDEXES_KEY)).get(0);
                    // the cached candidate gets the whole probability mass
                    pax = new double[candidates.getCrossProduct().size()];
                    pax[index] = 1.0d;
                    irregular = true;
                    kind = CACHED_KEY;
                } else {
                    // A limit of 1 makes the decision the top-ranked candidate, and saving it lets
                    // later calls reuse it.
                    RankSessionResult result = rankAll(
                            name, candidates, 1, now);
                    decisionInfo = jsonForRank(result);
                    getStorage().saveDecision(result, decideTTL);
                    decision = result.rankedCandidates.get(0);
                    irregular = result.policyId == null;
                    // A null policy id means rankAll fell back to the first candidate. Otherwise
                    // kind separates an updated config, split by whether history has context, from
                    // a saved one.
                    if (irregular) {
                        kind = NO_CONFIG_NAME;
                    } else if (amp.isConfigUpdated()) {
                        kind = getHistory().hasContext() ? CONTEXTUAL_KEY : UNCONTEXTUAL_KEY;
                    } else {
                        kind = SAVED_CONFIG_NAME;
                    }
                    pax = getCandidatesProbabilities(name, candidates);
                }

                JSONObject decisionJson = decisionInfo.getJSONObject(DECISION_KEY);
                decisionJson.put(PAX_KEY, new JSONArray(pax));
                // This index is the field, because the local index above is scoped to the cached
                // branch; it still holds the value from before sendRequest increments it.
                decisionJson.put(CRC_KEY, index);
                decisionJson.put(IRREGULAR_KEY, irregular);
                decisionJson.put(KIND_KEY, kind);
                decisionJson.put(DECISION_TTL_KEY, decideTTL);
                Log.debug(TAG, "Decision info: " + decisionInfo);
                Log.debug(TAG, "Decision kind: " + kind);
                decisionInfo.put(NAME_KEY, name);
                decisionInfo.put(TS_KEY, now);

                // The history event carries a decision point id derived from the name and raw
                // candidates.
                String decisionPointId = Policy.decisionPointId(name, (List) candidates.getRaw());
                ExpressionEvent event = new ExpressionEvent(name, decisionPointId, now);

                // A failure inside sendRequest reaches the catch below, which still returns the
                // decision already chosen.
                sendRequest(Request.decideRequest(decisionInfo), config, event);

                return decision;
            } catch (Exception ex) {
                Log.warning(TAG, "Error occurred during decide call", ex);
                // decision is null only when the failure came before a candidate was picked, such
                // as while reading storage or ranking.
                if (decision == null) {
                    decision = candidates.getCrossProduct().get(0);
                }
                return decision;
            }
        }
    }

    /**
     * The UNLIMITED_LIFETIME sentinel disables age expiry. Otherwise, with created 0 and lifetime
     * 1000, the session expires once more than 1000 ms have passed.
     */
    boolean lifetimeExpired() {
        if (lifetime == SessionDAO.UNLIMITED_LIFETIME) {
            return false;
        }
        return System.currentTimeMillis() - created > lifetime;
    }

    /**
     * updated is refreshed on every request, so each decide or observe extends the session.
     */
    boolean ttlExpired() {
        return System.currentTimeMillis() - updated > ttl;
    }

    /**
     * Returns the first stored candidate unless the entry is too old. Example: ts 10,000, ttl
     * 5,000 and now 15,000 give 5,000 >= 5,000, so null. A ttl equal to
     * Config.SESSION_LEVEL_DECIDE_TTL skips the age test.
     */
    private Map<String, Object> getCachedDecisionIfValid(JSONObject cachedDecision) {
        if (cachedDecision != null) {
            long ts = cachedDecision.getLong(TS_KEY);
            long ttl = cachedDecision.getLong(TTL_KEY);
            long now = System.currentTimeMillis();
            if (ttl != Config.SESSION_LEVEL_DECIDE_TTL && now - ts >= ttl) {
                return null;
            }
            JSONArray decisionJson = cachedDecision.getJSONArray(DECISION_KEY);
            List<Map<String, Object>> decision = (List<Map<String, Object>>) Utils.jsonToList(decisionJson);
            return decision.get(0);
        }
        return null;
    }

    /**
     * Returns null for valid input, or the error paired with the value decide should return: an
     * empty map when there are no parameters, or the first combination when there are too many.
     * Example: three parameters with four values each give 64 combinations, over the limit of 50.
     */
    private Pair<Throwable, Map<String, Object>> validate(String name,
                                                          Map<String, List<Object>> parameters) {
        if (parameters == null || parameters.size() == 0) {
            return new Pair<>(new IllegalArgumentException("Candidates are required."), new HashMap<String, Object>());
        }
        Candidates candidates = new Candidates(parameters);

        List<Map<String, Object>> crossProduct = candidates.getCrossProduct();
        if (crossProduct.size() > 50) {
            return new Pair<>(new IllegalArgumentException(
                    "Candidate length must be less than or equal to 50."), crossProduct.get(0));
        }
        return null;
    }

    public void observe(String name, Map<String, Object> properties) {
        observe(name, properties, null);
    }

    /**
     * Null properties become an empty map before flattening; any exception is logged and
     * swallowed.
     */
    public void observe(String name, Map<String, Object> properties,Config config) {
        synchronized (GlobalLock.INSTANCE) {
            try {
                Map<String, Object> flatten = Utils.flattenMap(properties == null ? new HashMap<String, Object>() : properties);

                long now = System.currentTimeMillis();

                JSONObject body = new JSONObject();
                body.put(NAME_KEY, name);
                body.put(PROPERTIES_KEY, new JSONObject(flatten));
                body.put(TS_KEY, now);

                ExpressionEvent event = new ExpressionEvent(name, flatten, now);
                sendRequest(Request.observeRequest(body), config, event);
            } catch (Exception ex) {
                Log.warning(TAG, "Error occurred during observe call", ex);
            }
        }
    }

    /**
     * Shared tail of decide and observe. Session params are added first, so index increases even
     * when sampling drops the request.
     */
    private void sendRequest(Request request, Config requestConfig, ExpressionEvent event) {
        Config config = Config.merge(amp.getConfig(), requestConfig);
        request.addParams(jsonWithSessionParams());
        request.addParam(CLIENT_INFO_KEY, getClientInfo());

        // A dropped request fires request:unallocated with the type, body and merged options, plus
        // the request's fail event, instead of going to the network manager.
        if (!shouldSendRequest()) {
            Map<String, Object> unallocatedRequestContext = new HashMap<String, Object>();
            unallocatedRequestContext.put("type", request.type.toString());
            unallocatedRequestContext.put("body", request.getBody());
            unallocatedRequestContext.put("options", config.getAll());

            amp.getEventHandler().trigger("request:unallocated", unallocatedRequestContext);
            amp.getEventHandler().trigger(request.getFailName(), "Request unallocated");
            Log.debug(TAG, "Request is unallocated: " + request);
        } else {
            getNetworkManager().send(request);
            amp.getEventHandler().trigger(REQUEST_SENT_EVENT_NAME, request.getBody());
        }

        // Both branches refresh updated and append to history, so sampling affects only network
        // traffic.
        this.updated = System.currentTimeMillis();

        getStorage().appendEventToHistory(this, event);
    }

    /**
     * Builds the body shape shared by fresh and cached decisions; limit is the count of indexes,
     * which is 1 for decide.
     */
    private static JSONObject jsonForRank(RankSessionResult result) {
        JSONObject decision = new JSONObject();
        decision.put(CANDIDATES_KEY, new JSONArray(result.candidates.getRaw()));
        decision.put(INDEXES_KEY, new JSONArray(result.indexes));
        decision.put(RULE_INDEX_KEY, result.ruleIndex);
        decision.put(LIMIT_KEY, result.indexes.size());

        JSONObject decideRequestJson = new JSONObject();
        decideRequestJson.put(DECISION_KEY, decision);
        decideRequestJson.put(POLICY_ID_KEY, result.policyId);

        return decideRequestJson;
    }

    /**
     * The pre-increment makes a new session's first request carry index 1.
     */
    private JSONObject jsonWithSessionParams() {
        ++this.index;

        JSONObject params = new JSONObject();
        params.put(KEY_PROJECT_KEY, amp.getKey());
        params.put(INDEX_KEY, index);
        params.put(SESSION_ID_KEY, id);
        params.put(USER_ID_KEY, userId);
        params.put(SESSION_TTL_KEY, ttl);
        params.put(SESSION_LIFETIME_KEY, lifetime);
        params.put(CLIENT_INFO_KEY, getClientInfo());
        if (sessionPolicyType != null) {
            params.put(POLICY_TYPE_KEY, sessionPolicyType.name().toLowerCase());
        }
        Object configVersion = amp.getConfig().get(ConfigurationOption.version);
        if (configVersion != null) {
            params.put(CONFIG_VERSION_KEY, configVersion);
        }
        return params;
    }

    /**
     * Sampling is per user, so a user keeps the same outcome while the rate is unchanged. Example:
     * rate 0.25 sends for slots 0 through 250; a missing rate, or one of 1.0 or more, always
     * sends.
     */
    private boolean shouldSendRequest() {
        Object samplingRate = amp.getConfig().get(ConfigurationOption.samplingRate);
        if (samplingRate == null) {
            return true;
        }
        Double rate = (Double) samplingRate;
        if (rate >= 1.0) {
            return true;
        }
        // users are bucketed into 1000 slots by the hash of their id
        int userIdSlot = Math.abs(userId.hashCode()) % 1000;
        return userIdSlot <= rate * 1000;
    }

    private JSONObject getClientInfo() {
        JSONObject clientInfo = new JSONObject();
        clientInfo.put(CLIENT_NAME_KEY, amp.getPlatformConfig().getClientName());
        clientInfo.put(CURRENT_VERSION_KEY, amp.getPlatformConfig().getClientVersion());
        clientInfo.put(CURRENT_VERSION_NUMBER_KEY, amp.getPlatformConfig().getClientVersionNumber());
        return clientInfo;
    }

    /**
     * Gives each candidate its chance of being chosen across all policies. When policies are not
     * loaded, or the session has no type or is UNASSIGNED, all mass goes to the first candidate.
     */
    private double[] getCandidatesProbabilities(String name, Candidates candidates) {
        double[] pax = new double[candidates.getCrossProduct().size()];
        LinkedHashMap<String, Policy> persistedPolicies = amp.getPolicyManager().policies;
        if (persistedPolicies == null ||  sessionPolicyType == null ||
                sessionPolicyType.equals(SessionPolicyType.UNASSIGNED)) {
            Log.debug(TAG, "PAX fallback: <policies: " + persistedPolicies + ", " +
                    " sessionPolicyType: " + sessionPolicyType + " >");
            pax[0] = 1.0d;
            return pax;
        }
        double latestDefaultPolicyAllocation = amp.getPolicyManager().getDefaultAllocation();
        Log.debug(TAG, "latestDefaultPolicyAllocation: " + latestDefaultPolicyAllocation);
        // A current default share of about 1 also puts all mass on the first candidate, and keeps
        // the denominator of coef in fillProbabilities away from zero.
        if (Math.abs(latestDefaultPolicyAllocation - 1) < 0.001) {
            Log.debug(TAG, "PAX fallback: <latestDefaultPolicyAllocation: " +
                    latestDefaultPolicyAllocation + " >");
            pax[0] = 1.0d;
            return pax;
        }
        fillProbabilities(pax, name, candidates, latestDefaultPolicyAllocation);

        return pax;
    }

    /**
     * Adds up the share of each policy that applies here. Non-default shares are scaled by coef =
     * (1 - session default) / (1 - current default): with 0.2 and 0.5, coef is 0.8 / 0.5 = 1.6, so
     * a policy with allocation 0.25 adds 0.4. The default policy adds the session's own default
     * share to the first candidate, unscaled.
     */
    private void fillProbabilities(double[] pax, String name, Candidates candidates,
                                   double latestDefaultPolicyAllocation) {

        String decisionPointId = Policy.decisionPointId(name, (List) candidates.getRaw());

        double coef = (1 - defaultPolicyAllocation) / (1 - latestDefaultPolicyAllocation);
        Log.debug(TAG, "coefficient: " + coef);
        for (Policy policy : amp.getPolicyManager().policies.values()) {
            // Policies that do not cover this decision point add nothing.
            if (!policy.canBeUsedFor(decisionPointId)) {
                continue;
            }

            switch (policy.type) {
                case AMPED:
                    // With no matching rule, the policy's scaled share goes to the first
                    // candidate; otherwise each ranking adds its weight times the scaled share to
                    // that ranking's top candidate.
                    Rule rule = policy.getSelectedRule(getHistory(), name, (List) candidates.getRaw());
                    if (rule == null) {
                        pax[0] += policy.allocation * coef;
                    } else {
                        for (Ranking ranking : rule.rankings) {
                            Integer index = Policy.getRankedIndexes(name, ranking.expressions,
                                    candidates.getCrossProduct(), 1).get(0);
                            pax[index] += ranking.weight * policy.allocation * coef;
                        }
                    }
                    break;
                case RANDOM:
                    // Allocation 0.3 over 3 candidates gives q 0.1, and each candidate gains coef
                    // * 0.1.
                    double q = policy.allocation / pax.length;
                    for (int i = 0; i < candidates.getCrossProduct().size(); ++i) {
                        pax[i] += coef * q;
                    }
                    break;
                case DEFAULT:
                    pax[0] += defaultPolicyAllocation;
                    break;
            }
        }
        // A sum away from 1 is only logged; the vector is sent as it is.
        if (Math.abs(1 - Utils.sum(pax)) > 0.001) {
            Log.debug(TAG, "PAX sum is not equal to one: " + pax +". Using policies: " +
                    amp.getPolicyManager().policies + ", dp: " +
                    decisionPointId + " <" + name + "," + candidates + ">");
        }
    }

    /**
     * Rebuilds a RankSessionResult from a cached entry so the request body matches a freshly
     * ranked one; a missing policy id stays null.
     */
    private static JSONObject getBodyForRequestFrom(String name, Candidates candidates,
                                                    JSONObject cachedDecision) {
        RankSessionResult result = new RankSessionResult();
        result.candidates = candidates;
        result.name = name;

        result.indexes = (List<Integer>) Utils.jsonToList(
                cachedDecision.getJSONArray(INDEXES_KEY));
        result.ruleIndex = cachedDecision.getInt(RULE_INDEX_KEY);
        result.policyId = cachedDecision.optString(POLICY_ID_KEY, null);
        return jsonForRank(result);
    }

    /**
     * The policy manager picks a policy using id plus now as the key, with the session type and
     * the decision point. With no policy, indexes run from 0 to limit - 1, ruleIndex is -1 and
     * policyId stays null, which decide reports as irregular.
     */
    private RankSessionResult rankAll(String name, Candidates candidates, int limit, long now) {
        RankSessionResult result = new RankSessionResult();
        result.candidates = candidates;
        result.name = name;

        List rawCandidates = candidates.getRaw();
        String decisionPointId = Policy.decisionPointId(name, rawCandidates);
        Policy policy = amp.getPolicyManager().getPolicy(
                id + "#" + now, sessionPolicyType, decisionPointId);
        Log.debug(TAG, "Policy is selected for decide: " + policy);
        if (policy != null) {
            result.policyId = policy.id;
            RankPolicyResult rankPolicyResult =
                    policy.rank(id, getHistory(), name, candidates.getCrossProduct(), rawCandidates, limit);
            result.indexes = rankPolicyResult.indexes;
            result.ruleIndex = rankPolicyResult.ruleIndex;
        } else {
            result.ruleIndex = -1;
            result.indexes = new ArrayList<Integer>(candidates.getCrossProduct().size());
            for (int i = 0; i < limit; ++i) {
                result.indexes.add(i);
            }
        }
        // Maps the indexes back into the cross product to give the ranked candidates in order.
        result.rankedCandidates = new ArrayList<Map<String, Object>>();
        for (int index : result.indexes) {
            result.rankedCandidates.add(candidates.getCrossProduct().get(index));
        }
        return result;
    }

    @Override
    public JSONObject createSnapshot() {
        JSONObject snapshot = getClientInfo();
        snapshot.put(SESSION_ID_KEY, id);
        snapshot.put(USER_ID_KEY, userId);
        if (sessionPolicyType != null) {
            String policyType = sessionPolicyType.name().toLowerCase();
            snapshot.put(POLICY_TYPE_KEY, policyType);
        }
        return snapshot;
    }

    /**
     * Writes the fields deserialize reads, plus properties, the full history and a timeout that
     * falls back to the app config's value when the session config has none. The policy type is
     * lowercased to match the uppercase conversion in deserialize.
     */
    public String serialize() {
        synchronized (GlobalLock.INSTANCE) {
            JSONObject json = new JSONObject();

            json.put(DEFAULT_POLICY_ALLOCATION_KEY, defaultPolicyAllocation);
            json.put(ID_KEY, id);
            json.put(TTL_KEY, ttl);
            json.put(PROPERTIES_KEY, config.get(ConfigurationOption.properties));
            json.put(INDEX_KEY, index);
            json.put(HISTORY_KEY, getHistory().getAllEvents());
            json.put(USER_ID_KEY, userId);
            json.put(UPDATED_KEY, updated);
            json.put(CREATED_KEY, created);
            json.put("lifetime", lifetime);
            if (sessionPolicyType != null) {
                json.put(POLICY_TYPE_KEY, sessionPolicyType.name().toLowerCase());
            }
            Integer timeout = (Integer) config.get(ConfigurationOption.timeout);
            json.put(TIMEOUT_KEY, timeout == null ? (Integer) amp.getConfig().get(ConfigurationOption.timeout) : timeout);


            return json.toString();
        }
    }

    /**
     * Returns null when the stored user id differs from a non-null userId, when the session has
     * been idle for at least ttl, or when it is at least lifetime old. lifetime defaults to
     * Config.DEFAULT_SESSION_LIFETIME when absent. Any parse error, including an unknown policy
     * type, becomes IllegalArgumentException.
     */
    public static Session deserialize(String sessionStr, Config config, String userId) {
        try {
            JSONObject json = new JSONObject(sessionStr);
            long updated = json.getLong(UPDATED_KEY);
            long created = json.getLong(CREATED_KEY);
            String id = json.getString(ID_KEY);
            long ttl = json.getLong(TTL_KEY);
            String deserializedUserId = json.getString(USER_ID_KEY);

            if (userId != null && !deserializedUserId.equals(userId)) {
                Log.error(TAG, "Failed to deserialize session. The value of user_id is required: " + sessionStr);
                return null;
            }

            long now = System.currentTimeMillis();
            if (now - updated >= ttl) {
                Log.debug(TAG, "Failed to deserialize session. Session is expired.");
                return null;
            }

            long lifetime = json.optLong("lifetime", Config.DEFAULT_SESSION_LIFETIME);
            if (lifetime != SessionDAO.UNLIMITED_LIFETIME && now - created >= lifetime) {
                Log.debug(TAG, "Failed to deserialize session. Session lifetime is expired.");
                return null;
            }

            JSONArray history = json.optJSONArray(HISTORY_KEY);
            // Numbering resumes from the stored index, so the next request continues the sequence.
            int sequenceNumber = json.optInt(INDEX_KEY, 0);
            Double defaultPolicyAllocation = json.has(DEFAULT_POLICY_ALLOCATION_KEY) ? json.getDouble(DEFAULT_POLICY_ALLOCATION_KEY) : null;
            SessionPolicyType policyType = json.has(POLICY_TYPE_KEY) ? SessionPolicyType.valueOf(json.getString(POLICY_TYPE_KEY).toUpperCase()) : null;

            Session session = new Session(id, deserializedUserId, created, updated, ttl, lifetime, sequenceNumber,
                    defaultPolicyAllocation, policyType, config);
            // History goes into the storage-backed history after construction.
            session.getHistory().addAllEventsFromJson(history);

            return session;
        } catch (Exception ex) {
            throw new IllegalArgumentException("Failed to deserialize session. Serialized session is invalid: " + sessionStr);
        }
    }

    /**
     * A type already set, for example by deserialize, is kept. If policies are loaded, the type
     * and default share are assigned now from the session id; otherwise assignment waits for a
     * config sync.
     */
    private void setupSessionPolicyType() {
        if (sessionPolicyType != null) {
            return;
        }
        if (!amp.getPolicyManager().policies.isEmpty()) {
            Pair<SessionPolicyType, Double> typeAndAllocation = amp.getPolicyManager()
                    .getTypeAndAllocation(id);
            defaultPolicyAllocation = typeAndAllocation.second;
            sessionPolicyType = typeAndAllocation.first;
            return;
        }

        subscribeForConfigFetchResult();
    }

    private void subscribeForConfigFetchResult() {
        // On the first config sync success, assigns the type if it is still unset; configAvailable
        // then ignores the call unless this is the app's current session.
        amp.getEventHandler().once(EventHandler.CONFIG_SYNC_SUCCESS_EVENT_NAME,
                new EventHandlerCallback() {
                    @Override
                    public void call(Object options) {
                        if (sessionPolicyType == null) {
                            Pair<SessionPolicyType, Double> typeAndAllocation = amp.getPolicyManager()
                                    .getTypeAndAllocation(id);
                            defaultPolicyAllocation = typeAndAllocation.second;
                            setSessionPolicyType(typeAndAllocation.first);
                        }
                    }
                });
        // Runs on every failure while this session is current and has no type, registering again
        // for the next one. The session becomes UNASSIGNED only once the failure comes at least
        // 24 hours after creation.
        amp.getEventHandler().once(EventHandler.CONFIG_FAIL_EVENT_NAME, new EventHandlerCallback() {
            @Override
            public void call(Object options) {
                if (sessionPolicyType != null || amp.getSession() != Session.this) {
                    return;
                }
                long policyWaitTillTimeMs = created + POLICY_WAIT_TIME_MS;
                if (policyWaitTillTimeMs <= System.currentTimeMillis()) {
                    setSessionPolicyType(SessionPolicyType.UNASSIGNED);
                } else {
                    amp.getEventHandler().once(EventHandler.CONFIG_FAIL_EVENT_NAME, this);
                }
            }
        });
    }

    /**
     * Stores the type, then reports it with the matching policy's id and the config version; the
     * version is passed only when it is an Integer.
     */
    void setSessionPolicyType(SessionPolicyType sessionPolicyType) {
        this.sessionPolicyType = sessionPolicyType;
        Object currentVersion = amp.getConfig().get(ConfigurationOption.version);
        Policy policy = amp.getPolicyManager().getPolicyWithType(sessionPolicyType);
        Log.debug(TAG, "Config is available: " + currentVersion
                + ". Policy type is selected: " + sessionPolicyType
                + " with default policy: " + policy);

        Integer configVersion = null;
        if (currentVersion != null && (currentVersion instanceof Integer)) {
            configVersion = (Integer) currentVersion;
        }
        configAvailable(sessionPolicyType.name().toLowerCase(), policy.id, configVersion);
    }

    SessionPolicyType getSessionPolicyType() {
        return sessionPolicyType;
    }

    public String getId() {
        return this.id;
    }

    public String getUserId() {
        return this.userId;
    }

    /**
     * Only the app's current session persists its policy id and notifies the network manager.
     */
    private void configAvailable(String policyType, String policyId, Integer configVersion) {
        if (amp.getSession() != this) {
            return;
        }
        getStorage().updateSessionWithConfig(this, policyId);
        getNetworkManager().configAvailable(id, policyType, policyId, configVersion);
    }

    /**
     * A history entry counts as a decide event when its decision entry is non-null.
     */
    static boolean isDecideEventFromHistory(Map<String, Object> event) {
        return event.get(DECISION_KEY) != null;
    }

    NetworkManager getNetworkManager() {
        return amp.getNetworkManager();
    }

    /**
     * History and storage belong to the persistence manager's session DAO, not to this object.
     */
    SessionDAO.SessionEventHistory getHistory() {
        return getStorage().getHistory();
    }

    SessionDAO getStorage() {
        return amp.getPersistenceManager().getSessionDAO();
    }

    long getLifetime() {
        return lifetime;
    }
}
