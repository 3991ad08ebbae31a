/*
 * Holds one parsed policy and uses it to rank a decision point's candidates. The keys of its
 * decisions map are decision-point ids: the MD5 of a JSON-like text built from the point's name,
 * its key-sorted candidates and its limit. rank and getSelectedRule find a cascade by rebuilding
 * that id. For an AMPED policy, rank takes the first rule in the cascade whose condition holds
 * over the event history. It then picks one of that rule's weighted rankings from the seed and
 * orders the candidates by that ranking's expressions. RANDOM shuffles the candidates, and any
 * other type keeps their given order.
 */
package amp.core;

import amp.shaded.json.JSONArray;
import amp.shaded.json.JSONObject;
import amp.utils.Pair;
import amp.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Policy {
    private static final String TAG = Policy.class.getName();

    /**
     * Ids beginning with this mark the unassigned group in isSameTypeGroup.
     */
    static final String UNASSIGNED_POLICY_ID = "-1";
    private static final String UNASSIGNED_POLICY_NAME = "unassigned_policy";

    static final String DEFAULT_POLICY_PREFIX = "#<DEFAULT_POLICY";
    static final String DEFAULT_AMP_POLICY_PREFIX = "#<AMPED_DEFAULT_POLICY";

    private static final String ID_KEY = "id";
    static final String NAME_KEY = "name";
    private static final String TYPE_KEY = "type";
    private static final String ALLOCATION_KEY = "allocation";
    private static final String DECISIONS_KEY = "decisions";

    /**
     * Keys the policy in PolicyManager and is matched by prefix to tell unassigned and default
     * policies apart.
     */
    String id;
    String name;
    PolicyType type;
    float allocation;
    /**
     * Keyed by decision-point id; when built from JSON this is an empty map, never null.
     */
    Map<String, PolicyRuleCascade> decisions;

    private static Policy unassignedPolicy;

    Policy(String id, String name, PolicyType type, float allocation, Map<String, PolicyRuleCascade> decisions) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.allocation = allocation;
        this.decisions = decisions;
    }

    Policy(JSONObject policyJson) {
        // A missing id is replaced by a random string, so the policy still gets its own key in
        // PolicyManager's map.
        this.id = policyJson.optString(ID_KEY, Utils.randomString());
        this.name = policyJson.optString(NAME_KEY, "");
        this.allocation = policyJson.getFloat(ALLOCATION_KEY);
        this.type = Utils.getEnumFromString(PolicyType.class, policyJson.optString(TYPE_KEY).toUpperCase());
        this.decisions = createPolicyRuleCascade(policyJson.optJSONObject(DECISIONS_KEY));
    }

    /**
     * Unassigned policies match only the UNASSIGNED session type, and ids starting with
     * DEFAULT_POLICY_PREFIX match only DEFAULT; any other policy matches any other type. For
     * example, id "#<AMPED_DEFAULT_POLICY..." with type AMPED passes both checks and returns true.
     */
    boolean isSameTypeGroup(SessionPolicyType sessionPolicyType) {
        boolean isCurrentUnassigned = this.id.startsWith(UNASSIGNED_POLICY_ID);
        boolean isNewUnassigned = sessionPolicyType == SessionPolicyType.UNASSIGNED;
        if (isCurrentUnassigned || isNewUnassigned) {
            return isCurrentUnassigned && isNewUnassigned;
        }
        boolean isCurrentDefault = this.id.startsWith(DEFAULT_POLICY_PREFIX);
        boolean isNewDefault = (sessionPolicyType == SessionPolicyType.DEFAULT);
        if (isCurrentDefault || isNewDefault) {
            return isCurrentDefault && isNewDefault;
        }
        return true;
    }

    /**
     * Entries that are not JSON objects or fail PolicyRuleCascade.isValidJson are skipped without
     * a log entry; a null input gives an empty map.
     */
    private static Map<String, PolicyRuleCascade> createPolicyRuleCascade(JSONObject global) {
        Map<String, PolicyRuleCascade> decisions = new HashMap<>();
        if (global == null) {
            return decisions;
        }

        Iterator it = global.keys();
        while (it.hasNext()) {
            String name = (String)it.next();
            JSONObject decisionJson = global.optJSONObject(name);
            if (decisionJson != null && PolicyRuleCascade.isValidJson(decisionJson)) {
                PolicyRuleCascade element = new PolicyRuleCascade(name, decisionJson);
                decisions.put(name, element);
            }
        }
        return decisions;
    }

    /**
     * indexes starts as 0..n-1 over candidates, and ruleIndex stays -1 unless an AMPED rule is
     * applied. Rankings are evaluated against candidates, while rawCandidates feed the id lookup
     * and rule selection.
     */
    RankPolicyResult rank(String seed, EventHistory history, final String dpName, final List<Map<String, Object>> candidates, final List<Map<String, Object>> rawCandidates, int limit) {
        List indexes = new ArrayList<>(candidates.size());
        for (int i = 0; i < candidates.size(); i++) {
            indexes.add(i);
        }

        int ruleIndex = -1;
        switch (type) {
            case RANDOM:
                // Collections.shuffle is called without a Random, so this order does not depend on
                // the seed.
                Collections.shuffle(indexes);
                break;
            case AMPED:
                if (this.decisions.isEmpty()) {
                    Log.debug(TAG, "Trying to apply AMPED policy with no policy rule cascade set: " + this);
                    break;
                }
                String id = decisionPointId(dpName, rawCandidates, limit);
                PolicyRuleCascade prc = this.decisions.get(id);
                if (prc == null) {
                    Log.debug(TAG, "Can't rank: the decision point doesn't match one from policy.");
                    break;
                }
                if (prc.rules == null || prc.rules.isEmpty()) {
                    Log.debug(TAG, "Can't rank: no rules for the decision point: " + id + " in policy: " + this);
                    break;
                }
                // When no rule's condition holds, the candidates keep their original order.
                Rule selRule = getSelectedRule(history, dpName, rawCandidates);
                if (selRule != null) {
                    ruleIndex = prc.rules.indexOf(selRule);
                    Map<Integer, Double> map = new HashMap<>();
                    for (int i = 0; i < selRule.rankings.size(); i++) {
                        Ranking r = selRule.rankings.get(i);
                        map.put(i, r.weight);
                    }
                    // Keys are ranking positions and values their weights, so the call returns the
                    // position of the ranking to apply for this seed.
                    Integer rIdx = Utils.rendezvousHash(seed, map);
                    indexes = getRankedIndexes(dpName, selRule.rankings.get(rIdx).expressions, candidates, limit);
                }
                break;
        }

        // subList gives a view backed by indexes, not a copy.
        indexes = indexes.subList(0, Math.min(limit, indexes.size()));
        return new RankPolicyResult(indexes, ruleIndex);
    }

    /**
     * Walks the rules in cascade order and returns the first whose condition evaluates to Boolean
     * true; null or non-Boolean results count as false, and no match gives null.
     */
    Rule getSelectedRule(EventHistory history, String dpName, List<Map<String, Object>> candidates) {
        String id = decisionPointId(dpName, candidates, 1);
        PolicyRuleCascade prc = this.decisions.get(id);
        if (prc == null) {
            Log.debug(TAG, "Can't select rule: the decision point doesn't match one from policy.");
            return null;
        }
        if (prc.rules == null || prc.rules.isEmpty()) {
            Log.debug(TAG, "Can't select rule: no rules for the decision point: " + id + " in policy: " + this);
            return null;
        }
        for (int i = 0; i < prc.rules.size(); i++) {
            Rule r = prc.rules.get(i);
            Object result = ExpressionEvaluator.evaluate(r.condition, history);
            if (result != null && result instanceof Boolean && ((Boolean) result).booleanValue()){
                return r;
            }
        }
        return null;
    }

    /**
     * A non-AMPED policy can serve any decision point; an AMPED policy only serves those it has a
     * cascade for.
     */
    boolean canBeUsedFor(String decisionIdentifier) {
        return this.type != PolicyType.AMPED || (this.decisions != null && this.decisions.containsKey(decisionIdentifier));
    }

    static String decisionPointId(DecisionPoint decisionPoint) {
        return decisionPointId(decisionPoint.name, decisionPoint.candidates, decisionPoint.limit);
    }

    static String decisionPointId(String dpName, List<Map<String, Object>> candidates) {
        return decisionPointId(dpName, candidates, 1);
    }

    /**
     * Example: name "dp", candidates [{b=2, a=1}] and limit 1 give
     * {"Name":"dp","Candidates":"[{\"a\":1,\"b\":2}]","Limit":1} before hashing. Keys inside a
     * candidate are sorted, so map order does not change the id, but the order of candidates does.
     */
    static String decisionPointId(String dpName, List<Map<String, Object>> candidates, int limit) {

        List<List<Pair<String, Object>>> candidatesBuffer = sortByKey(candidates);
        Map<String, Object> buffer = new LinkedHashMap<>();
        buffer.put("Name", dpName);
        buffer.put("Candidates", candidatesBuffer);
        buffer.put("Limit", limit);

        StringBuilder sb = new StringBuilder();
        sb.append("{");
        List<String> keys = new ArrayList<>(buffer.keySet());
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            Object v = buffer.get(key);
            // Only the Candidates value is a List. It is written as a quoted string of escaped
            // JSON and always followed by a comma, because Limit comes after it.
            if (v instanceof List) {
                sb.append("\"Candidates\":\"[");
                for (int j = 0; j < candidatesBuffer.size(); j++) {
                    List<Pair<String, Object>> candidate = candidatesBuffer.get(j);
                    sb.append("{");
                    List<String> textPairs = new ArrayList<>();
                    for (Pair<String, Object> pair : candidate) {
                        textPairs.add(pairToStringJson(pair));

                    }
                    sb.append(Utils.joinList(textPairs, ","));
                    sb.append("}");
                    if (j != candidatesBuffer.size() - 1) {
                        sb.append(",");
                    }
                }
                sb.append("]\",");
            } else {
                JSONObject json = new JSONObject();
                json.put(key, v);
                String buf = json.toString();
                // Strips the outer braces from {"key":value} so the pair can be spliced into the
                // shared object text.
                sb.append(buf.substring(1, buf.length() - 1));
                if (i != keys.size() - 1) {
                    sb.append(",");
                }
            }
        }
        sb.append("}");
        return  Utils.md5(sb.toString());
    }

    /**
     * Quoting escapes the inner quotes, and then two characters are cut from each end: {"a":1}
     * becomes "{\"a\":1}" and then \"a\":1. List values are copied into a JSONArray first.
     */
    private static String pairToStringJson(Pair<String, Object> pair) {
        JSONObject json = new JSONObject();
        if (pair.second instanceof List) {
            JSONArray arr = new JSONArray();
            for (Object o : ((List) pair.second)) {
                arr.put(o);
            }
            json.put(pair.first, arr);
        } else {
            json.put(pair.first, pair.second);
        }
        String buffer = JSONObject.quote(json.toString());
        return buffer.substring(2, buffer.length() - 2);
    }

    /**
     * Goes through the expressions in order and tests the candidates in index order, each as a
     * single-event history; a passing candidate is added once, and the result is returned as soon
     * as it reaches limit. Candidates that never passed then follow in index order. Example: three
     * candidates, the first expression true for 2, the second true for 0 and 2, and limit 3 give
     * [2, 0, 1].
     */
    static List<Integer> getRankedIndexes(String dpName, JSONArray rankingWithExpressions, List<Map<String, Object>> candidates, int limit) {
        List<Integer> result = new ArrayList<>();
        if (candidates == null || candidates.isEmpty()) {
            Log.warning(TAG, "Candidates are required for ranking: " + candidates);
            return result;
        }
        boolean[] pass = new boolean[candidates.size()];
        for (Object expr : rankingWithExpressions) {
            for (int i = 0; i < candidates.size(); i++) {
                if (!pass[i]) {
                    ExpressionEvent event = new ExpressionEvent(dpName, candidates.get(i));
                    EventHistory singleEvent = new InMemoryEventHistory(event);
                    Object res = ExpressionEvaluator.evaluate(expr, singleEvent);
                    if (res instanceof Boolean && (boolean)res) {
                        result.add(i);
                        pass[i] = true;
                        if (result.size() >= limit) {
                            return result;
                        }
                    }
                }
            }
        }
        for (int i = 0; i < candidates.size(); i++) {
            if (result.size() >= limit) {
                return result;
            }
            if (!pass[i]) {
                result.add(i);
            }
        }
        return result;
    }

    /**
     * Turns each candidate map into a key-sorted list of pairs and keeps the candidates in their
     * given order.
     */
    private static List<List<Pair<String, Object>>> sortByKey(List<Map<String, Object>> candidates) {
        List<List<Pair<String, Object>>> newCandidates = new ArrayList<>(candidates.size());
        for (Map<String, Object> entry : candidates) {
            List<String> keys = new ArrayList<>(entry.keySet());
            Collections.sort(keys);
            List<Pair<String, Object>> candidate = new ArrayList<>(keys.size());
            for (String key : keys) {
                candidate.add(new Pair<>(key, entry.get(key)));
            }
            newCandidates.add(candidate);
        }
        return newCandidates;
    }

    @Override
    public String toString() {
        return "Policy{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", allocation=" + allocation +
                ", decisions=" + decisions +
                '}';
    }

    /**
     * Created on the first call and shared after that; it has type DEFAULT, allocation 1 and no
     * decisions.
     */
    static Policy getUnassignedPolicy() {
        if (unassignedPolicy == null) {
            unassignedPolicy = new Policy(UNASSIGNED_POLICY_ID, UNASSIGNED_POLICY_NAME, PolicyType.DEFAULT, 1, new HashMap<String, PolicyRuleCascade>());
        }
        return unassignedPolicy;
    }
}
