package com.lannelix.expr;

public class RPNFunctionPOS extends RPNFunction
{
    @Override
    public Object Calc()
    {
        String Value1 = (String) Params.get(0);
        String Value2 = (String) Params.get(1);

        // The 1-based position of the first string inside the second, or 0 when absent.
        return Value2.indexOf(Value1) + 1;
    }

    @Override
    public String getParams()
    {
        return "SS";
    }
}
