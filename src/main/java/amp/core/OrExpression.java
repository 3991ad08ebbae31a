package amp.core;

import java.util.List;

/**
 * Shared checks are off, so perform handles nulls, errors and any argument count itself.
 */
class OrExpression extends Expression {
    OrExpression() {
        super(false, false, -1);
    }

    @Override
    Object perform(List<Object> exp, EventHistory context) {
        // Arguments are checked in order and the loop returns immediately when a "true"
        // or an error is found, so an error placed after a "true" is never reported.
        // Null arguments are skipped; if no boolean is found the result is null.

        InvalidArgumentsAmpException invalidParamsException =
                new InvalidArgumentsAmpException(exp.toString());

        // With no arguments at all the result is an error, not false.
        if (exp.isEmpty()) {
            return invalidParamsException;
        }

        boolean alreadyFoundBooleanFalse = false;

        for (Object object : exp) {
            if (object == null) {
                continue;
            }

            if (object instanceof AmpException) {
                return object;
            }

            if (!(object instanceof Boolean)) {
                return invalidParamsException;
            }

            if ((boolean) object) {
                return true;
            } else {
                alreadyFoundBooleanFalse = true;
            }
        }

        // For example, [null, false] gives false, while [null, null] gives null.
        if (alreadyFoundBooleanFalse) {
            return false;
        }

        return null;
    }
}
