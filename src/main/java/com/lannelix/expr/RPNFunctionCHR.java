package com.lannelix.expr;

public class RPNFunctionCHR extends RPNFunction
{
    @Override
    public Object Calc()
    {
        // Rounds the code: 65 gives 'A' and 200 gives U+00C8.
        return (char) Math.round(Double.parseDouble(Params.get(0).toString()));
    }

    @Override
    public String getParams()
    {
        return "N";
    }
}
