/*
 * Tests two arguments for equality and returns a boolean.
 */
package amp.core;

import java.util.List;

class EqualExpression extends Expression {
    EqualExpression()
    {
        super(true, false, 2);
    }

    /**
     * Numbers compare by float value, so Integer 1 equals Double 1.0, and 16777217 equals 16777216
     * because both round to the same float. Other values use equals, and null on either side gives
     * false.
     */
    @Override
    Object perform(List<Object> arguments, EventHistory history) {
        Object firstArg = arguments.get(0);
        Object secondArg = arguments.get(1);

        boolean isEqual = false;
        if(firstArg != null && secondArg != null) {
            if(firstArg instanceof Number && secondArg instanceof Number) {
                float firstArgFloatValue = ((Number) firstArg).floatValue();
                float secondArgFloatValue = ((Number) secondArg).floatValue();
                isEqual = firstArgFloatValue == secondArgFloatValue;
            } else {
                isEqual = firstArg.equals(secondArg);
            }
        }

        return isEqual;
    }
}
