/*
 * Leaf node holding a constant value, printed through String.valueOf.
 */
package com.lannelix.expr;

public class RPNOperand extends RPNObject
{
    public Object Value;

    public RPNOperand(RPNExpr AOwner, RPNObjectType AObjectType)
    {
        super(AOwner, AObjectType);
    }

    public String toString()
    {
        return String.valueOf(Value);
    }

    public Object GetValue()
    {
        // Steps the owner's cursor back past this node, so the node read next is the one to its
        // left.
        Owner.Position--;
        return Value;
    }
}
