/*
 * Describes a decision point by id, name, candidate maps and a limit, built either from values or
 * from JSON. The JSON constructor reads name and limit with getString and getInt, which throw if
 * they are missing. isValidJson checks those two keys first. Candidates may arrive as a JSON array
 * or as a string holding one, and each element must be a JSON object. A null or absent candidates
 * key gives an empty list.
 */
package amp.core;

import amp.shaded.json.JSONArray;
import amp.shaded.json.JSONObject;
import amp.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class DecisionPoint {
    private static final String NAME_KEY = "name";
    private static final String CANDIDATES_KEY = "candidates";
    private static final String LIMIT_KEY = "limit";

    String id;
    String name;
    List<Map<String, Object>> candidates;
    int limit;

    DecisionPoint(String id, String name, List<Map<String, Object>> items, int limit) {
        this.id = id;
        this.name = name;
        this.candidates = items;
        this.limit = limit;
    }

    DecisionPoint(String id, JSONObject dataJson) {
        this.id = id;

        name = dataJson.getString(NAME_KEY);
        limit = dataJson.getInt(LIMIT_KEY);
        candidates  = new ArrayList<>();
        // isNull is true for both a JSON null and an absent key, so either case leaves candidates
        // empty.
        if (dataJson.isNull(CANDIDATES_KEY)) {
            return;
        }
        // optJSONArray returns null when the value is not an array, so the value is then parsed as
        // array text; text that does not parse throws.
        JSONArray items = dataJson.optJSONArray(CANDIDATES_KEY);
        if (items == null) {
            items = new JSONArray(dataJson.optString(CANDIDATES_KEY));
        }
        for (int i=0; i<items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            candidates.add(Utils.jsonToMap(item));
        }
    }

    /**
     * Checks only limit and name; candidates may be missing.
     */
    static boolean isValidJson(JSONObject json) {
        return json != null && !json.isNull(LIMIT_KEY) && !json.isNull(NAME_KEY);
    }

    @Override
    public String toString() {
        return "DecisionPoint{" +
            "id='" + id + '\'' +
            ", name='" + name + '\'' +
            ", candidates=" + candidates +
            ", limit=" + limit +
            '}';
    }
}
