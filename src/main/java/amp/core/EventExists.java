/*
 * Returns a boolean for whether the history holds an observed event with the given name, keeping
 * EventCount's construction.
 */
package amp.core;

import java.util.List;

class EventExists extends EventCount {
    @Override
    Object perform(List<Object> arguments, EventHistory history) {
        String argument = (String) arguments.get(0);
        ExpressionEvent event = history.getObserveEvent(argument);

        return event != null;
    }
}
