package com.lannelix.expr;

public class RPNFunctionROUND extends RPNFunction
{
    @Override
    public Object Calc()
    {
        double dd = Double.parseDouble(Params.get(0).toString());
        int cnt = 2;
        // The int cast drops digits past two decimals: 3.456 gives 3.45.
        dd = (int) (dd * Math.pow(10, cnt)) / Math.pow(10, cnt);
        return dd;
    }

    @Override
    public String getParams()
    {
        return "N";
    }
}
