/*
 * Calls SetConfigScaleInference on a plugin built with null for inputs 0 to 399, expecting the
 * results to cover exactly 60, 80, 100 and 130, and expects GetConfigScaleInference to return 0.
 */
package com.BELDEVIA.AndroidPlugin;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class AndroidPluginTest {
    @Test
    public void setConfigPicksEveryScaleAndGetConfigIsZero() {
        AndroidPlugin plugin = new AndroidPlugin(null);
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 400; i++) {
            seen.add(plugin.SetConfigScaleInference(i));
        }
        assertEquals(new HashSet<>(Arrays.asList(60, 80, 100, 130)), seen);
        assertEquals(0, plugin.GetConfigScaleInference());
    }
}
