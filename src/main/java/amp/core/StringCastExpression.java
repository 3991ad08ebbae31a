package amp.core;

import java.util.List;

/**
 * Object that performs casting on a given argument to string.
 * Cast to string is performed iff provided input is already string,
 * otherwise an exception object is returned.
 */
class StringCastExpression extends Expression {

    StringCastExpression() {
        super(true, true, 1);
    }

    @Override
    Object perform(List<Object> args, EventHistory eventHistory) {
        Object raw = args.get(0);
        if(raw instanceof String) {
            return raw;
        }

        // Returned as the result instead of thrown; no conversion is tried, so numbers and
        // booleans also fail.
        return new InvalidArgumentsAmpException(args.toString());
    }
}
