/*
 * Stateless helpers for the Amp core: building every combination of candidate values, choosing a
 * weighted key deterministically from a seed through MD5, making random ids and reshaping maps and
 * JSON. The only shared state is the SecureRandom behind randomString.
 */
package amp.utils;

import amp.shaded.json.JSONArray;
import amp.shaded.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Utils {
    private static final String ALPHANUMERIC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Cross product of the candidate lists, one map per combination. The last key varies fastest,
     * so the first combination holds each list's first value.
     */
    public static List<Map<String, Object>> combinations(Map<String, List<Object>> candidates) {
        List<Map<String, Object>> result = new ArrayList<>();
        // Starting from one empty map means no candidates give a single empty combination, while
        // any empty value list empties the whole result.
        result.add(new LinkedHashMap<String, Object>());
        for (Map.Entry<String, List<Object>> entry : candidates.entrySet()) {
            List<Map<String, Object>> next = new ArrayList<>();
            // Each pass multiplies the count by the list size: {a:[1,2], b:[x,y]} goes 1, 2, 4
            // maps, ordered a1b_x, a1b_y, a2b_x, a2b_y.
            for (Map<String, Object> partial : result) {
                for (Object value : entry.getValue()) {
                    Map<String, Object> combination = new LinkedHashMap<>(partial);
                    combination.put(entry.getKey(), value);
                    next.add(combination);
                }
            }
            result = next;
        }
        return result;
    }

    public static Map<String, Object> jsonToMap(JSONObject json) {
        return json.toMap();
    }

    public static List<?> jsonToList(JSONArray json) {
        return json.toList();
    }

    public static boolean objEquals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static String randomString() {
        return randomString(16);
    }

    /**
     * Each character is drawn uniformly from the 62 letters and digits; a length of 0 gives the
     * empty string.
     */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
        }
        return sb.toString();
    }

    /**
     * Null for a name that matches no constant.
     */
    public static <T extends Enum<T>> T getEnumFromString(Class<T> type, String name) {
        try {
            // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
            // for a null one; both are RuntimeExceptions, so both give null.
            return Enum.valueOf(type, name);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Weighted rendezvous hashing: each key scores -weight / ln(h), h being the hash of seed and
     * key in (0, 1), and the highest score wins. The same seed and weights give the same key, and
     * over many seeds each key wins in proportion to its weight.
     */
    public static <K> K rendezvousHash(String seed, Map<K, Double> weights) {
        K best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (Map.Entry<K, Double> entry : weights.entrySet()) {
            String digest = md5(seed + ":" + entry.getKey());
            // The first 13 hex digits are 52 bits; adding 0.5 and dividing by 2^52 keeps h
            // strictly between 0 and 1, so ln(h) is negative and never zero.
            double h = (Long.parseLong(digest.substring(0, 13), 16) + 0.5) / (1L << 52);
            // For h = 0.5, ln(h) is about -0.693, so weight 1 scores about 1.44 and weight 3 about
            // 4.33.
            double score = -entry.getValue() / Math.log(h);
            // The first entry is taken whatever its score; after that only a strictly higher score
            // replaces it, so a tie keeps the earlier key, and empty weights return null.
            if (best == null || score > bestScore) {
                best = entry.getKey();
                bestScore = score;
            }
        }
        return best;
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 reads the digest as unsigned and %032x pads with leading zeros, so the
            // result is always 32 hex digits, which the 13-digit slice above needs.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String joinList(List<String> list, String separator) {
        return String.join(separator, list);
    }

    /**
     * Nested maps become dotted keys: {"device": {"width": 1}} gives {"device.width": 1}.
     */
    public static Map<String, Object> flattenMap(Map<String, Object> map) {
        Map<String, Object> flat = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // Recursion flattens any depth, so {a:{b:{c:1}}} gives a.b.c; an empty nested map adds
            // no key, and when two paths flatten to the same key the later one in iteration order
            // wins.
            if (entry.getValue() instanceof Map) {
                Map<String, Object> inner = flattenMap((Map<String, Object>) entry.getValue());
                for (Map.Entry<String, Object> innerEntry : inner.entrySet()) {
                    flat.put(entry.getKey() + "." + innerEntry.getKey(), innerEntry.getValue());
                }
            } else {
                flat.put(entry.getKey(), entry.getValue());
            }
        }
        return flat;
    }

    public static double sum(double[] values) {
        double sum = 0;
        for (double value : values) {
            sum += value;
        }
        return sum;
    }
}
