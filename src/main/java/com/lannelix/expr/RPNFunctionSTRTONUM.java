package com.lannelix.expr;

public class RPNFunctionSTRTONUM extends RPNFunction
{
    @Override
    public Object Calc()
    {
        String ValueDate = (String) Params.get(0);

        // ISNUM probes text with this same call and discards the result.
        return RPNUtils.strToNum(ValueDate);
    }

    @Override
    public String getParams()
    {
        return "S";
    }
}
