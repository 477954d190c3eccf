/*
 * Strips leading and trailing characters up to U+0020, which covers spaces, tabs and line breaks.
 */
package com.lannelix.expr;

public class RPNFunctionTRIM extends RPNFunction
{
    @Override
    public Object Calc()
    {
        String Value = (String) Params.get(0);

        return Value.trim();
    }

    @Override
    public String getParams()
    {
        return "S";
    }
}
