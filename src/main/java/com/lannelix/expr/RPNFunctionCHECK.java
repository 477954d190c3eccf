/*
 * Assertion function: a false first parameter throws AssertException with the second parameter as
 * its message; otherwise it returns an empty string.
 */
package com.lannelix.expr;

public class RPNFunctionCHECK extends RPNFunction
{
    @Override
    public Object Calc()
    {
        boolean Valid = (boolean) Params.get(0);

        if (!Valid)
        {
            throw new AssertException((String) Params.get(1));
        }

        return "";
    }

    @Override
    public String getParams()
    {
        return "BS";
    }
}
