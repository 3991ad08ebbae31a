/*
 * Reorders chars by seed bits: a char whose bit i is set fills slots 0 to 3 while they last, and
 * the rest fill from slot 4.
 */
package com.dralatec.traceback.integrations.inmobi;

public final class CharPermuter {

    public static char[] shuffleChars(long seed, char[] data) {
        char[] result = new char[data.length];
        int front = 0;
        int back = 4;
        for (int i = 0; i < data.length; i++) {
            if (((seed >>> i) & 1) == 1 && front < 4) {
                result[front] = data[i];
                ++front;
            } else if (back < result.length) {
                result[back] = data[i];
                ++back;
            } else {
                result[front] = data[i];
                ++front;
            }
        }
        return result;
    }
}
