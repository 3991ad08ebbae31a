/*
 * Evaluates JSON-array expressions with ExpressionEvaluator.evaluate against an EventHistory.
 * Errors come back as AmpException return values, not as thrown exceptions.
 */
package amp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The expression functions that AMPED rules and rankings are written in. */
public class ExpressionTest {
    private static Object eval(String spec, EventHistory history) {
        return ExpressionEvaluator.evaluate(spec, history);
    }

    @Test
    public void logicAndComparisons() {
        InMemoryEventHistory none = new InMemoryEventHistory();
        // The cases pin how null operands combine: ["and", true, null] gives false but ["and",
        // null, null] gives null, and ["eq", null, null] is false. Numbers compare across int and
        // double, so ["eq", 1, 1.0] is true.
        Object[][] cases = {
                {"[\"and\", true, true]", true}, {"[\"and\", true, false]", false}, {"[\"and\", true, null]", false},
                {"[\"and\", null, null]", null}, {"[\"or\", null, false]", false}, {"[\"or\", false, true]", true},
                {"[\"or\", null]", null}, {"[\"not\", [\"false\"]]", true}, {"[\"not\", null]", null},
                {"[\"eq\", 1, 1.0]", true}, {"[\"eq\", \"a\", \"b\"]", false}, {"[\"eq\", null, null]", false},
                {"[\"gt\", 3, 2.5]", true}, {"[\"gte\", 2, 2.0]", true}, {"[\"lt\", 2, 2]", false},
                {"[\"lte\", 1, 2]", true}, {"[\"lt\", null, 2]", null}, {"[\"float\", 2]", 2.0},
                {"[\"bool\", true]", true}, {"[\"string\", \"x\"]", "x"},
        };
        for (Object[] c : cases) {
            // The spec doubles as the failure message.
            assertEquals((String) c[0], c[1], eval((String) c[0], none));
        }
    }

    @Test
    public void historyFunctions() {
        Map<String, Object> properties = new HashMap<>();
        properties.put("speed", 100);
        ExpressionEvent finish = new ExpressionEvent("finish_game", properties);
        finish.setCount(3);
        // finish_game has count 3 and speed 100; SpeedOfGame is built with the two-string
        // constructor.
        InMemoryEventHistory history = new InMemoryEventHistory(finish, new ExpressionEvent("SpeedOfGame", "dp"));

        assertEquals(3, eval("[\"event_count\", \"finish_game\", \"\"]", history));
        // SpeedOfGame is in the history, yet event_count is expected to give 0 for it.
        assertEquals(0, eval("[\"event_count\", \"SpeedOfGame\", \"\"]", history));
        assertEquals(true, eval("[\"event_exists\", \"finish_game\", \"\"]", history));
        assertEquals(100, eval("[\"last_property\", \"finish_game\", \"speed\", \"\"]", history));
        // A missing event yields null rather than an error.
        assertEquals(null, eval("[\"last_property\", \"start\", \"speed\", \"\"]", history));
        assertEquals(true, eval("[\"gte\", [\"event_count\", \"finish_game\", \"\"], 2]", history));
    }

    @Test
    public void errorsAreReturnedAndPropagated() {
        InMemoryEventHistory none = new InMemoryEventHistory();
        // Unknown functions, empty or non-string heads, wrong arity, type mismatches and non-JSON
        // must all return an AmpException with a message; errors inside nested calls such as
        // ["not", ["nope"]] propagate out.
        String[] errors = {"[\"nope\"]", "[]", "[\"eq\", 1]", "[\"gt\", \"a\", 1]", "[\"bool\", 1]",
                "[\"and\"]", "[\"and\", 1]", "[\"not\", [\"nope\"]]", "[\"last_property\", \"a\", \"b\", 1]", "not json",
                "[1]", "[\"not\", [null]]"};
        for (String spec : errors) {
            Object result = eval(spec, none);
            assertTrue(spec, result instanceof AmpException && ((AmpException) result).getMessage() != null);
        }
    }
}
