/*
 * Evaluates a rule spec against an event history. The spec can be a List, a JSON array string or a
 * JSONArray. evaluate parses the spec, and eval resolves nested lists into argument values depth
 * first. runFunction then looks up the named Expression and executes it. Errors travel as returned
 * AmpException values, not thrown exceptions, so they pass upward as arguments to the enclosing
 * functions.
 */
package amp.core;

import amp.shaded.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

class ExpressionEvaluator {

    private static final String TAG = ExpressionEvaluator.class.getName();

    static Object evaluate(Object expression, EventHistory history) {
        List<Object> parsedExpression = parseSpec(expression);

        // Null here means the spec was neither a List nor text or a JSONArray that parses as a
        // JSON array.
        if (parsedExpression == null) {
            Log.warning(TAG, "Failed to convert expression spec to list: " + expression.toString());
            return new InvalidArgumentsAmpException("Invalid expression: " + expression.toString());
        }

        Object result = eval(history, parsedExpression);
        // The error is only logged; the exception object itself is still returned to the caller.
        if (result instanceof Exception) {
            Log.warning(TAG, "Error during evaluating spec: " + expression.toString() +
                    " with context: " + history + ", error: " + result);
        }
        return result;
    }

    private static List<Object> parseSpec(Object spec) {
        if (spec instanceof List) {
            // A List is used as given, with no check of its element types.
            return (List<Object>) spec;
        }

        try {
            if (spec instanceof String) {
                return new JSONArray((String) spec).toList();
            }
            if (spec instanceof JSONArray) {
                return ((JSONArray) spec).toList();
            }
        } catch (Exception e) {
            Log.debug(TAG, "Exception during parsing spec: " + e.getLocalizedMessage());
        }

        return null;
    }

    /*
    * Evaluates a nested list spec: the first element is the function name,
    * nested lists among the remaining elements are evaluated first and passed as arguments.
    */
    private static Object eval(EventHistory history, List<Object> expression) {

        if (expression.isEmpty() || !(expression.get(0) instanceof String)) {
            return new InvalidArgumentsAmpException("First index in 'spec' parameter must be the function name: " + expression);
        }

        String functionName = (String) expression.get(0);

        List<Object> arguments = new ArrayList<>();
        Object currentArgument;
        for (int i = 1; i < expression.size(); i++) {
            currentArgument = expression.get(i);
            // Inner lists are evaluated first. For ["not", ["true"]], the inner list yields true,
            // and then not receives [true] and returns false.
            if (currentArgument instanceof List) {
                arguments.add(eval(history, (List<Object>) currentArgument));
            } else {
                arguments.add(currentArgument);
            }
        }

        return runFunction(functionName, arguments, history);
    }

    private static Object runFunction(String functionName, List<Object> arguments, EventHistory history) {
        Expression function = Expression.getExpression(functionName);

        if (function == null) {
            return new InvalidArgumentsAmpException("Error during evaluating spec. Function not defined: " + functionName);
        }

        return function.execute(arguments, history);
    }
}
