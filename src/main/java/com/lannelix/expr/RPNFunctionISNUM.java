/*
 * Reports whether RPNUtils.strToNum accepts the string; the parsed value is discarded, and any
 * exception, even one from the cast, gives false.
 */
package com.lannelix.expr;

public class RPNFunctionISNUM extends RPNFunction
{
    @Override
    public Object Calc()
    {
        try
        {
            String Value = (String) Params.get(0);

            RPNUtils.strToNum(Value);

            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Override
    public String getParams()
    {
        return "S";
    }
}
