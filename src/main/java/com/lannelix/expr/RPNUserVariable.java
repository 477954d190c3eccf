/*
 * A name paired with a value of any type. Neither field changes after construction.
 */
package com.lannelix.expr;

/**
 * A named value held by RPNExpr.Variables.
 */
public class RPNUserVariable
{
    private String Name;
    private Object Value;

    public RPNUserVariable(String AName, Object AValue)
    {
        Name = AName;
        Value = AValue;
    }

    public String getName()
    {
        return Name;
    }

    public Object getValue()
    {
        return Value;
    }
}
