/*
 * Shared setup for the comparisons: exactly two arguments, both Numbers, with errors and nulls
 * propagated.
 */
package amp.core;

abstract class InequalityExpression extends Expression {
    InequalityExpression() {
        super(true, true, 2);
        allDouble = true;
    }
}
