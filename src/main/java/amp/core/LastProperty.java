/*
 * Function "last_property": returns the named property of the latest observe event with the given
 * name, or null.
 */
package amp.core;

import java.util.List;

class LastProperty extends Expression {

    LastProperty() {
        super(true, true, 3);
        allString = true;
    }

    @Override Object perform(List<Object> exp, EventHistory context) {
        String eventName = (String) exp.get(0);
        String propertyName = (String) exp.get(1);

        ExpressionEvent event = context.getObserveEvent(eventName);

        // Null when no observe event of that name is recorded or the event has no properties map.
        if (event != null && event.getProperties() != null) {
            return event.getProperties().get(propertyName);
        }

        return null;
    }
}
