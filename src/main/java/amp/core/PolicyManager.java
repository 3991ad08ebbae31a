/*
 * Holds the current policies keyed by id, in the order the array listed them, and chooses policies
 * for sessions. getTypeAndAllocation splits sessions between DEFAULT and AMPED using the first
 * policy's allocation. getPolicy then picks among the eligible policies by passing the session id
 * and their allocations to Utils.rendezvousHash. refresh swaps in the new map only after every
 * entry has parsed.
 */
package amp.core;

import amp.shaded.json.JSONArray;
import amp.shaded.json.JSONObject;
import amp.utils.Pair;
import amp.utils.Utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class PolicyManager {
    private static final String TAG = PolicyManager.class.getName();
    LinkedHashMap<String, Policy> policies = new LinkedHashMap<>();

    PolicyManager() {
    }

    PolicyManager(JSONArray policies) {
        refresh(policies);
    }

    /**
     * A policy is eligible if it is in the session's type group, can serve decisionIdentifier and
     * has an allocation above zero, so zero-allocation policies are never picked by hashing.
     */
    Policy getPolicy(String sessionId, SessionPolicyType sessionPolicyType, String decisionIdentifier) {
        if (sessionPolicyType == SessionPolicyType.UNASSIGNED) {
            return Policy.getUnassignedPolicy();
        }
        if (this.policies == null || this.policies.size() == 0) {
            return null;
        }
        Map<String, Double> weights = new HashMap<>(this.policies.size());
        for (Policy p : this.policies.values()) {
            if (p.isSameTypeGroup(sessionPolicyType) && p.canBeUsedFor(decisionIdentifier) && p.allocation > 0) {
                weights.put(p.id, (double) p.allocation);
            }
        }
        // Returns the first policy, in map order, whose id starts with the AMP default prefix, or
        // null if there is none.
        if (weights.size() == 0) {
            // No usable allocations, fall back to the default AMP policy
            for (Policy p : this.policies.values()) {
                if (p.id.startsWith(Policy.DEFAULT_AMP_POLICY_PREFIX)) {
                    return p;
                }
            }
            return null;
        }
        String selectedPolicyId = Utils.rendezvousHash(sessionId, weights);
        return this.policies.get(selectedPolicyId);
    }

    /**
     * Example: a first-policy allocation of 0.2 gives DEFAULT a weight of 0.2 and AMPED 0.8; the
     * returned Double is that 0.2.
     */
    Pair<SessionPolicyType, Double> getTypeAndAllocation(String sessionId) {
        double defaultPolicyAllocation = getDefaultAllocation();

        Map<SessionPolicyType, Double> weights = new HashMap<>();
        weights.put(SessionPolicyType.DEFAULT, defaultPolicyAllocation);
        weights.put(SessionPolicyType.AMPED, (1 - defaultPolicyAllocation));
        SessionPolicyType selectedPolicyType = Utils.rendezvousHash(sessionId, weights);
        return new Pair<>(selectedPolicyType, defaultPolicyAllocation);
    }

    /**
     * Reads the first policy in insertion order; with no policies, the iterator's next throws
     * NoSuchElementException.
     */
    Double getDefaultAllocation() {
        Map.Entry<String, Policy> entry = this.policies.entrySet().iterator().next();
        Policy p = entry.getValue();
        return new Double(p.allocation);
    }

    Policy getPolicyWithType(SessionPolicyType sessionPolicyType) {
        if (sessionPolicyType == SessionPolicyType.UNASSIGNED) {
            return Policy.getUnassignedPolicy();
        }
        for (Policy p : this.policies.values()) {
            if (sessionPolicyType == SessionPolicyType.DEFAULT && p.id.startsWith(Policy.DEFAULT_POLICY_PREFIX)) {
                return p;
            } else if (sessionPolicyType == SessionPolicyType.AMPED && p.id.startsWith(Policy.DEFAULT_AMP_POLICY_PREFIX)) {
                return p;
            }
        }
        return null;
    }

    /**
     * A List is copied into a JSONArray. Any other type, or an empty array, is logged and the
     * current policies stay. If an id repeats, the later policy replaces the earlier one but keeps
     * the earlier one's position in the map.
     */
    void refresh(Object rawPolicies) {
        JSONArray policies = null;
        if (rawPolicies instanceof List) {
            policies = new JSONArray(((List) rawPolicies).toArray());
        } else if (rawPolicies instanceof JSONArray) {
            policies = (JSONArray)rawPolicies;
        }
        if (policies == null || policies.length() == 0) {
            Log.warning(TAG, "Invalid policy format in refresh: " + rawPolicies);
            return;
        }
        // Parse raw policies only if policies were passed correctly
        LinkedHashMap<String, Policy> newPolicies = new LinkedHashMap<>();
        for (int i = 0; i < policies.length(); i++) {
            JSONObject policy = policies.getJSONObject(i);
            Policy p = new Policy(policy);
            newPolicies.put(p.id, p);
        }
        this.policies = newPolicies;
    }

    /**
     * Adds up every allocation, zero ones included.
     */
    float getAllocation() {
        float sum = 0;
        for (Policy p : this.policies.values()) {
            sum += p.allocation;
        }
        return sum;
    }

    @Override
    public String toString() {
        return "PolicyManager{" +
                "policies=" + policies +
                '}';
    }

}
