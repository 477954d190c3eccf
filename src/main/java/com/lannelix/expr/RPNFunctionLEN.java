/*
 * Returns the string parameter's length, counted in UTF-16 code units, as an Integer.
 */
package com.lannelix.expr;

public class RPNFunctionLEN extends RPNFunction
{
    @Override
    public Object Calc()
    {
        String ValueStr = (String) Params.get(0);

        return ValueStr.length();
    }

    @Override
    public String getParams()
    {
        return "S";
    }
}
