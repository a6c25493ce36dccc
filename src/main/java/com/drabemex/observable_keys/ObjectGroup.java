/*
 * Holds the selected object group as an observable value; the first read with nothing set stores
 * SATELLITES directly in the shared values map.
 */
package com.drabemex.observable_keys;

import app.core.EventBus;

public class ObjectGroup extends EventBus.ObservableValue {
    public static final ObjectGroup INSTANCE = new ObjectGroup();

    public static Group getGroup() {
        EventBus.ObservableValue group = INSTANCE;
        Group result = (Group) group.getValue();
        if (result == null) {
            result = Group.SATELLITES;
            EventBus.ObservableValue.values.put(group, result);
        }
        return result;
    }

    public enum Group {
        SATELLITES,
        INNER_PLANETS,
        OUTER_PLANETS,
    }
}
