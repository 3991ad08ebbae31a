/*
 * Builds one rule from a JSON object, holding a fraction, a condition list and a list of rankings.
 * Missing fields fall back to defaults: percent becomes 1, condition becomes an empty list and
 * rankings become empty. The condition may arrive as an array or as a string that holds one.
 */
package amp.core;

import amp.shaded.json.JSONArray;
import amp.shaded.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class Rule {
    private static final String PERCENT_KEY = "percent";
    private static final String RANKINGS_KEY = "rankings";
    private static final String CONDITION_KEY = "condition";

    Double percent;
    List<Object> condition;
    List<Ranking> rankings;

    Rule(JSONObject data) {
        // Falls back to 1 when the key is missing or cannot be read as a number.
        percent = data.optDouble(PERCENT_KEY, 1);

        JSONArray conditions = data.optJSONArray(CONDITION_KEY);
        // The condition may also arrive as a JSON string
        if (conditions == null && !data.isNull(CONDITION_KEY)) {
            conditions = new JSONArray(data.optString(CONDITION_KEY));
        }
        if (conditions != null) {
            condition = conditions.toList();
        } else {
            condition = new ArrayList<>();
        }

        rankings = new ArrayList<>();
        JSONArray results = data.optJSONArray(RANKINGS_KEY);
        if (results != null) {
            for (int i = 0; i < results.length(); i++) {
                // getJSONObject throws if an element of the array is not an object.
                Ranking ranking = new Ranking(results.getJSONObject(i));
                rankings.add(ranking);
            }
        }
    }

    @Override
    public String toString() {
        return "Rule{" +
            "condition=" + condition +
            ", percent=" + percent +
            ", rankings=" + rankings +
            '}';
    }
}
