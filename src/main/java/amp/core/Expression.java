/*
 * Provides the functions of the rule language. The execute method runs shared argument checks in a
 * fixed order and calls the subclass's perform only if all of them pass. The order is: error
 * propagation, exact argument count, missing-value propagation, then the allDouble and allString
 * type checks. Each check returns early with an argument's AmpException, a null, or an
 * InvalidArgumentsAmpException. getExpression maps a lower-cased name to one shared instance per
 * function, built on first lookup, so every use of a function reuses the same object.
 */
package amp.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class Expression {

    private static final String TAG = Expression.class.getName();

    /**
     * Null until the first getExpression call, then holds one instance per function name with
     * lower-case keys.
     */
    private static Map<String, Expression> functionsLookupMap;

    /**
     * Set by a subclass constructor to require every argument to be a String before perform runs.
     */
    boolean allString;
    private boolean shouldPropagateErrors;
    private boolean shouldPropagateMissingValue;
    /**
     * A negative value turns the count check off; OrExpression passes -1 to accept any number of
     * arguments.
     */
    private int numberOfArguments;
    /**
     * Set by a subclass constructor to require every argument to be a Number before perform runs.
     */
    boolean allDouble;

    Expression(boolean shouldPropagateErrors, boolean shouldPropagateMissingValue, int numberOfArguments) {
        this.shouldPropagateErrors = shouldPropagateErrors;
        this.shouldPropagateMissingValue = shouldPropagateMissingValue;
        this.numberOfArguments = numberOfArguments;
    }

    Object execute(List<Object> exp) {
        return execute(exp, null);
    }

    Object execute(List<Object> exp, EventHistory context) {
        if (shouldPropagateErrors) {
            for (Object obj : exp) {
                if (obj instanceof AmpException) {
                    return obj;
                }
            }
        }

        // The count check runs after error propagation. So gt given three arguments, one of them
        // an AmpException, returns that exception rather than a count error.
        if (numberOfArguments >= 0) {
            if (exp == null || exp.size() != numberOfArguments) {
                return new AmpException("Expected exactly " + numberOfArguments + " arguments, but got " + exp, null);
            }
        }

        // When enabled, a null argument means a missing value, so the whole call yields null
        // instead of an error.
        if (shouldPropagateMissingValue) {
            for (Object obj : exp) {
                if (obj == null) {
                    return null;
                }
            }
        }

        if (allDouble) {
            for (Object obj : exp) {
                if (!(obj instanceof Number)) {
                    String message = "Expected all parameters to be convertible to doubles, but parameter " + obj + " is of type " + obj.getClass();
                    return new InvalidArgumentsAmpException(message);
                }
            }
        }

        if (allString) {
            for (Object obj : exp) {
                if (!(obj instanceof String)) {
                    String message = "Expected all parameters to be convertible to string, but parameter " + obj + " is of type " + obj.getClass();
                    return new InvalidArgumentsAmpException(message);
                }
            }
        }

        return perform(exp, context);
    }

    abstract Object perform(List<Object> exp, EventHistory context);

    /**
     * Gives true only for a decide event from history whose decision map's candidates, combined
     * with the event name by Policy.decisionPointId, produce the requested id. A null or empty
     * decisionPoint, a non-history event or a decision that is not a map all give false.
     */
    static boolean shouldBreakDecision(Map<String, Object> event, String decisionPoint) {
        if (decisionPoint == null || decisionPoint.isEmpty()) {
            return false;
        }

        if (!Session.isDecideEventFromHistory(event)) {
            return false;
        }

        String storedEventName = (String) event.get("name");
        Object storedDecision = event.get("decision");

        if (storedDecision instanceof Map) {
            Map decision = (Map) storedDecision;
            List candidates = (List) decision.get("candidates");
            String decisionPointId = Policy.decisionPointId(storedEventName, candidates);

            return decisionPoint.equals(decisionPointId);
        }

        Log.debug(TAG, "Invalid decision format: " + event);
        return false;
    }

    static Expression getExpression(String functionName) {
        if (functionsLookupMap == null) {
            initFunctionsMap();
        }
        // Names are lower-cased before lookup, so "EQ" and "eq" find the same function. An unknown
        // name returns null, which ExpressionEvaluator turns into an error.
        return functionsLookupMap.get(functionName.toLowerCase());
    }

    private static void initFunctionsMap() {
        functionsLookupMap = new HashMap<>();
        functionsLookupMap.put("event_count", new EventCount());
        functionsLookupMap.put("event_exists", new EventExists());
        functionsLookupMap.put("last_property", new LastProperty());
        functionsLookupMap.put("float", new DoubleCastExpression());
        functionsLookupMap.put("bool", new BoolCastExpression());
        functionsLookupMap.put("string", new StringCastExpression());
        functionsLookupMap.put("eq", new EqualExpression());
        functionsLookupMap.put("gte", new GteExpression());
        functionsLookupMap.put("gt", new GtExpression());
        functionsLookupMap.put("lte", new LteExpression());
        functionsLookupMap.put("lt", new LtExpression());
        functionsLookupMap.put("and", new AndExpression());
        functionsLookupMap.put("or", new OrExpression());
        functionsLookupMap.put("not", new NotExpression());
        functionsLookupMap.put("false", new FalseExpression());
        functionsLookupMap.put("true", new TrueExpression());
    }
}
