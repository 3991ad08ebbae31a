/*
 * Passes through an argument that is already a Boolean. Any other first argument gives an
 * InvalidArgumentsAmpException, which is returned as a value rather than thrown.
 */
package amp.core;

import java.util.List;

class BoolCastExpression extends Expression {

    BoolCastExpression() {
        super(true, true, 1);
    }

    @Override
    Object perform(List<Object> arguments, EventHistory history) {
        Object arg = arguments.get(0);
        if (arg instanceof Boolean) {
            return arg;
        }
        return new InvalidArgumentsAmpException(arguments.toString());
    }
}
