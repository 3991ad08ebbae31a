/*
 * Function "lte": true when the first Number is less than or equal to the second, compared as
 * doubles.
 */
package amp.core;

import java.util.List;

class LteExpression extends InequalityExpression {
    @Override Object perform(List<Object> exp, EventHistory context) {
        Number a = (Number) exp.get(0);
        Number b = (Number) exp.get(1);
        return a.doubleValue() <= b.doubleValue();
    }
}
