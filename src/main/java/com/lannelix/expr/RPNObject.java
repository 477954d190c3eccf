/*
 * Base node of a postfix expression list. Each node records its owner expression and its kind, and
 * subclasses override GetValue to evaluate themselves. IsNumeric and IsDate give the type tests
 * that operator nodes dispatch on.
 */
package com.lannelix.expr;

import java.util.Date;

public class RPNObject
{
    public enum RPNObjectType
    {
        Operand,
        Operator,
        Function,
        DataField,
        Variable
    }

    /**
     * Defaults to Operand, the first constant, when the no-argument constructor is used.
     */
    public RPNObjectType ObjectType = RPNObjectType.values()[0];
    public RPNExpr Owner;

    public RPNObject()
    {
    }

    public RPNObject(RPNExpr AOwner, RPNObjectType AObjectType)
    {
        Owner = AOwner;
        ObjectType = AObjectType;
    }

    protected final boolean IsNumeric(Object Value)
    {
        return Value instanceof Number;
    }

    protected final boolean IsDate(Object Value)
    {
        return Value instanceof Date;
    }

    /**
     * Returns null here; IsAggregate and toString likewise return false and an empty string unless
     * overridden.
     */
    public Object GetValue()
    {
        return null;
    }

    public boolean IsAggregate()
    {
        return false;
    }

    public String toString()
    {
        return "";
    }
}
