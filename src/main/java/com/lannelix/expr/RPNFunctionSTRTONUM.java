/*
 * Converts the string with RPNUtils.strToNum and returns its result; exceptions are not caught
 * here.
 */
package com.lannelix.expr;

public class RPNFunctionSTRTONUM extends RPNFunction
{
    @Override
    public Object Calc()
    {
        String ValueStr = (String) Params.get(0);

        return RPNUtils.strToNum(ValueStr);
    }

    @Override
    public String getParams()
    {
        return "S";
    }
}
