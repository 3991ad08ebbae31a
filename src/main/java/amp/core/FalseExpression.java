/*
 * Function "false": accepts exactly zero arguments and returns Boolean false.
 */
package amp.core;

import java.util.List;

class FalseExpression extends Expression {
    FalseExpression() {
        super(true, true, 0);
    }

    @Override
    Object perform(List<Object> exp, EventHistory context) {
        return false;
    }
}
