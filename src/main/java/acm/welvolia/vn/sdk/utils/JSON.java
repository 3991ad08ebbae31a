/*
 * Keeps one Gson in a lazily created singleton and turns any object into a JSON string with it.
 */
package acm.welvolia.vn.sdk.utils;

import com.google.gson.Gson;

public class JSON {
    private static JSON instance;
    private final Gson gson = new Gson();

    public static JSON gI() {
        if (instance == null) instance = new JSON();
        return instance;
    }

    public String toJson(Object value) {
        return gson.toJson(value);
    }
}
