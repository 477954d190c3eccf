package com.lannelix.expr;

public class RPNFunctionROUNDTO extends RPNFunction
{
    @Override
    public Object Calc()
    {
        double dd = Double.parseDouble(Params.get(0).toString());
        double cnt = Double.parseDouble(Params.get(1).toString());

        // The digit count is negated. -2 keeps two decimals, while 2 turns 1234 into 1200.
        cnt = -cnt;
        return (int) (dd * Math.pow(10, cnt)) / Math.pow(10, cnt);
    }

    @Override
    public String getParams()
    {
        return "NN";
    }
}
