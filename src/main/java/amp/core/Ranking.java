/*
 * Parses one weighted ranking: "weight" is its share when Policy.rank picks a ranking from the
 * seed, and "ranking" holds the expressions tried in order.
 */
package amp.core;

import amp.shaded.json.JSONArray;
import amp.shaded.json.JSONObject;

class Ranking {
    private static final String RANKING_KEY = "ranking";
    private static final String WEIGHT_KEY = "weight";

    JSONArray expressions;
    Double weight;

    Ranking(JSONObject ranking) {
        this.weight = ranking.getDouble(WEIGHT_KEY);
        this.expressions = ranking.getJSONArray(RANKING_KEY);
    }

    @Override
    public String toString() {
        return "Ranking{" +
                "expressions=" + expressions +
                ", weight=" + weight +
                '}';
    }
}
