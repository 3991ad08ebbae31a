/*
 * Function "gt": true when the first Number is strictly greater than the second, with both
 * compared as doubles.
 */
package amp.core;

import java.util.List;

class GtExpression extends InequalityExpression {
    @Override Object perform(List<Object> exp, EventHistory context) {
        Number a = (Number) exp.get(0);
        Number b = (Number) exp.get(1);
        return a.doubleValue() > b.doubleValue();
    }
}
