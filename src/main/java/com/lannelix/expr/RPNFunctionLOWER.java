/*
 * Lowercases the string parameter using the default locale's rules.
 */
package com.lannelix.expr;

public class RPNFunctionLOWER extends RPNFunction
{
    @Override
    public Object Calc()
    {
        return ((String) Params.get(0)).toLowerCase();
    }

    @Override
    public String getParams()
    {
        return "S";
    }
}
