package com.lannelix.expr;

public class RPNFunctionCHR extends RPNFunction
{
    @Override
    public Object Calc()
    {
        // Rounds, then narrows through byte. 65 gives 'A'; 200 wraps to -56, giving U+FFC8.
        return (char) (byte) Math.round(Double.parseDouble(Params.get(0).toString()));
    }

    @Override
    public String getParams()
    {
        return "N";
    }
}
