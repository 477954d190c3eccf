/*
 * Contract for triggers: a name, a value, activation with an action, deactivation and numeric
 * notifications.
 */
package com.lannelix.lannelix;

public interface Trigger {
    String getName();
    String getValue();
    int activate(ActionSynce action, boolean background);
    void deactivate();
    void notify(int code);
}
