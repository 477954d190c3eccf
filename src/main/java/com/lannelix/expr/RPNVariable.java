/*
 * A variable reference inside an expression. Evaluating it looks up the current value by Name in
 * the owning expression.
 */
package com.lannelix.expr;

public class RPNVariable extends RPNObject
{
    /**
     * Upper-case key into Owner.Variables, as FindVariable sets it.
     */
    public String Name;

    public RPNVariable(RPNExpr AOwner, RPNObjectType AObjectType)
    {
        super(AOwner, AObjectType);
    }

    public String toString()
    {
        return Name;
    }

    public Object GetValue()
    {
        Owner.Position--;
        // The value is read at evaluation time, so any later change to the variable is seen.
        return Owner.VariableByName(Name).getValue();
    }
}
