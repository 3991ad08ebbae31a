/*
 * Converts its single argument to a double when it is any Number. Anything else, null included,
 * produces an InvalidArgumentsAmpException object returned as the result rather than thrown.
 */
package amp.core;

import java.util.List;

class DoubleCastExpression extends Expression {
    DoubleCastExpression()
    {
        super(true, true, 1);
    }

    @Override
    Object perform(List<Object> arguments, EventHistory history) {
        Object argument = arguments.get(0);
        if (argument instanceof Number) {
            return ((Number) argument).doubleValue();
        } else {
            return new InvalidArgumentsAmpException(arguments.toString());
        }
    }
}
