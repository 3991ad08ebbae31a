package amp.core;

import java.util.List;

class AndExpression extends Expression {

    AndExpression() {
        super(false, false, -1);
    }

    @Override
    Object perform(List<Object> arguments, EventHistory history) {
        // Built once up front so every invalid-input path returns an error carrying the full
        // argument list.
        InvalidArgumentsAmpException error = new InvalidArgumentsAmpException(arguments.toString());
        // rule: [ "$and", ] -> AND of no operands
        if (arguments.isEmpty()) {
            return error;
        }

        boolean hasNull = false;
        boolean hasTrue = false;

        // Operands are checked in order, so an error or non-boolean is returned even if a later
        // operand is false, and an earlier false wins over a later error.
        for (Object arg: arguments) {
            // rule: [ "$and", null ] -> AND which has null
            if (arg == null) {
                hasNull = true;
                continue;
            }

            // rule: [ "$and", error ] -> AND of error
            if (arg instanceof AmpException) {
                return arg;
            }

            // rule: [ "$and", 123 ] -> AND of incompatible operands
            if (!(arg instanceof Boolean)) {
                return error;
            }

            // rule: [ "$and", false ] -> AND which has at least one false returns false immediate
            if (!((Boolean)(arg))) {
                return false;
            }

            // rule: [ "$and", true ] -> AND which hasn't false
            hasTrue = true;
        }

        // rule: [ "$and", true, true ] -> AND which compatible
        if (!hasNull) {
            return true;
        }

        // rule: [ "$and", true, true, null, true ] -> AND which compatible has null
        if (hasTrue) {
            return false;
        }

        // rule: [ "$and", null, null ] -> AND which no definite result
        return null;
    }
}
