/*
 * Parses one decision point's "dp" object and its ordered "rules" array. Rule order matters,
 * because Policy.getSelectedRule takes the first rule whose condition holds.
 */
package amp.core;

import amp.shaded.json.JSONArray;
import amp.shaded.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class PolicyRuleCascade {
    private static final String DP_KEY = "dp";
    private static final String RULES_KEY = "rules";

    DecisionPoint dp;
    List<Rule> rules;

    PolicyRuleCascade() {
    }

    PolicyRuleCascade(String dpName, JSONObject prcJson) {
        JSONObject decision = prcJson.getJSONObject(DP_KEY);
        this.dp = new DecisionPoint(dpName, decision);
        this.rules = new ArrayList<>();
        JSONArray rules = prcJson.getJSONArray(RULES_KEY);
        for (int i = 0; i < rules.length(); i++) {
            JSONObject r = rules.getJSONObject(i);
            this.rules.add(new Rule(r));
        }
    }

    @Override
    public String toString() {
        return "PolicyRuleCascade{" +
                "dp=" + dp +
                ", rules=" + rules +
                '}';
    }

    /**
     * Requires both keys to be present and non-null and the dp object itself to be valid; Policy
     * skips entries that fail this check.
     */
    static boolean isValidJson(JSONObject json) {
        return !json.isNull(RULES_KEY) && !json.isNull(DP_KEY) && DecisionPoint.isValidJson(json.getJSONObject(DP_KEY));
    }
}
