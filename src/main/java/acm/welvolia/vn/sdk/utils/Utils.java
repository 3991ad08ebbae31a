/*
 * Holds one helper that turns a null string into the empty string.
 */
package acm.welvolia.vn.sdk.utils;

public class Utils {
    /**
     * Null gives "".
     */
    public static String safeGet(String value) {
        return value == null ? "" : value;
    }
}
