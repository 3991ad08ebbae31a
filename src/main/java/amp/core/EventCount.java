/*
 * Returns how many times the observed event named by the first argument has been recorded in the
 * history, or 0 if it was never stored.
 */
package amp.core;

import java.util.List;

class EventCount extends Expression {
    EventCount()
    {
        super(true, true, 2);
        allString = true;
    }

    @Override
    Object perform(List<Object> arguments, EventHistory history) {
        // The first argument must be a String; anything else throws a ClassCastException here.
        String argument = (String) arguments.get(0);
        ExpressionEvent event = history.getObserveEvent(argument);

        int count;
        if (event == null) {
            count = 0;
        } else {
            count = event.getCount();
        }

        return count;
    }
}
