/*
 * Function "not": negates its single Boolean argument; any other non-null type yields an
 * InvalidArgumentsAmpException.
 */
package amp.core;

import java.util.List;

class NotExpression extends Expression {
    NotExpression() {
        super(true, true, 1);
    }

    @Override
    Object perform(List<Object> exp, EventHistory context) {
        Object param = exp.get(0);
        if (param instanceof Boolean) {
            return !(boolean) param;
        }
        return new InvalidArgumentsAmpException(exp.toString());
    }
}
