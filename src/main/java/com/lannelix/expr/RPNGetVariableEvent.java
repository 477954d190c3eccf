/*
 * Callback that supplies a value for a variable looked up by name.
 */
package com.lannelix.expr;

public interface RPNGetVariableEvent
{
    Object onGetVariable(String VariableName);
}
