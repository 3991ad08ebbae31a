/*
 * Covers three helpers: Utils.combinations, Utils.rendezvousHash and PolicyManager. combinations
 * builds the cartesian product of candidate lists, rendezvousHash picks keys by weight, and
 * PolicyManager chooses a policy by session type and allocation. Policy.getRankedIndexes and rank
 * order candidates by ranking expressions. Each test builds its inputs directly, without a server.
 */
package amp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import amp.shaded.json.JSONArray;
import amp.utils.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** How candidates are combined, policies chosen and candidates ranked. */
public class PolicyTest {

    @Test
    public void combinationsStartWithEachListsFirstValue() {
        // LinkedHashMap fixes the key order that the first combination must keep.
        Map<String, List<Object>> candidates = new LinkedHashMap<>();
        candidates.put("speed", Arrays.<Object>asList(80, 60));
        candidates.put("color", Arrays.<Object>asList("red", "blue", "green"));
        List<Map<String, Object>> product = Utils.combinations(candidates);
        // 2 speeds times 3 colours gives 6 combinations, and the HashSet below shows all are
        // distinct.
        assertEquals(6, product.size());
        assertEquals(80, product.get(0).get("speed"));
        assertEquals("red", product.get(0).get("color"));
        assertEquals(candidates.keySet(), product.get(0).keySet());
        assertEquals(6, new java.util.HashSet<>(product).size());
    }

    @Test
    public void rendezvousHashIsStableAndFollowsTheWeights() {
        Map<String, Double> weights = new HashMap<>();
        weights.put("a", 0.8);
        weights.put("b", 0.2);
        weights.put("none", 0.0);
        int a = 0;
        // Each of 4000 seeds must hash the same way twice and never to the zero-weight key. The
        // share of "a" must lie within 0.03 of 0.8, which is 3080 to 3320 hits.
        for (int i = 0; i < 4000; i++) {
            String key = Utils.rendezvousHash("seed-" + i, weights);
            assertEquals(key, Utils.rendezvousHash("seed-" + i, weights));
            assertTrue(!key.equals("none"));
            if (key.equals("a")) a++;
        }
        assertEquals(0.8, a / 4000.0, 0.03);
    }

    @Test
    public void policyChoiceByTypeGroupAndFallback() {
        // Allocations are default 0.25, amped default 0 and random 0.75.
        PolicyManager manager = new PolicyManager(new JSONArray("["
                + "{\"id\":\"#<DEFAULT_POLICY>\",\"type\":\"default\",\"allocation\":0.25},"
                + "{\"id\":\"#<AMPED_DEFAULT_POLICY>\",\"type\":\"amped\",\"allocation\":0},"
                + "{\"id\":\"random\",\"type\":\"random\",\"allocation\":0.75}]"));
        assertSame(Policy.getUnassignedPolicy(), manager.getPolicy("s", SessionPolicyType.UNASSIGNED, "dp"));
        assertEquals("#<DEFAULT_POLICY>", manager.getPolicy("s", SessionPolicyType.DEFAULT, "dp").id);
        // An AMPED session gets the random policy, not the amped default, whose allocation is 0.
        assertEquals("random", manager.getPolicy("s", SessionPolicyType.AMPED, "dp").id);
        assertEquals(0.25, manager.getDefaultAllocation(), 0.0001);
        // Lookup by type finds the amped default whatever its allocation.
        assertEquals("#<AMPED_DEFAULT_POLICY>", manager.getPolicyWithType(SessionPolicyType.AMPED).id);

        manager.refresh(new JSONArray("[{\"id\":\"#<AMPED_DEFAULT_POLICY>\",\"type\":\"amped\",\"allocation\":1}]"));
        // With only the amped default left, it is returned for AMPED sessions.
        assertEquals("no usable allocation", "#<AMPED_DEFAULT_POLICY>", manager.getPolicy("s", SessionPolicyType.AMPED, "dp").id);
        manager.refresh(new JSONArray("[{\"id\":\"x\",\"type\":\"random\",\"allocation\":1}]"));
        assertNull(manager.getPolicy("s", SessionPolicyType.DEFAULT, "dp"));
        // With only a random policy, DEFAULT finds no policy, yet the session is still typed
        // DEFAULT.
        assertEquals(SessionPolicyType.DEFAULT, manager.getTypeAndAllocation("s").first);
    }

    @Test
    public void rankingPutsMatchesFirstThenTheRestInOrder() {
        List<Map<String, Object>> candidates = Utils.combinations(
                java.util.Collections.singletonMap("speed", Arrays.<Object>asList(80, 60, 100, 130)));
        // For speeds [80, 60, 100, 130], 100 matches the first expression and goes first. 80 and
        // 130 match "> 70" and keep their order, and 60 matches neither and goes last, giving [2,
        // 0, 3, 1].
        JSONArray ranking = new JSONArray("[[\"eq\", [\"last_property\", \"dp\", \"speed\", \"\"], 100],"
                + "[\"gt\", [\"last_property\", \"dp\", \"speed\", \"\"], 70]]");
        assertEquals(Arrays.asList(2, 0, 3, 1), Policy.getRankedIndexes("dp", ranking, candidates, 4));
        assertEquals(Arrays.asList(2, 0), Policy.getRankedIndexes("dp", ranking, candidates, 2));
        Policy random = new Policy("r", "r", PolicyType.RANDOM, 1, new HashMap<String, PolicyRuleCascade>());
        // A limit of 5 over 4 candidates yields all 4 indexes.
        assertEquals("a limit over the candidates", 4, random.rank("s", null, "dp", candidates, candidates, 5).indexes.size());
    }
}
