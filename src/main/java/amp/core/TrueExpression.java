package amp.core;

import java.util.List;

/**
 * Object that will evaluate to true.
 */
class TrueExpression extends Expression {

    TrueExpression() {
        super(true, true, 0);
    }

    @Override
    Object perform(List<Object> args, EventHistory eventHistory) {
        // The result never depends on the arguments or the history.
        return true;
    }
}
