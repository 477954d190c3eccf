package com.lannelix.expr;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class RPNFunctionROUND extends RPNFunction
{
    @Override
    public Object Calc()
    {
        double dd = Double.parseDouble(Params.get(0).toString());
        int cnt = 2;
        // Drops digits past two decimals: 3.456 gives 3.45.
        dd = BigDecimal.valueOf(dd).setScale(cnt, RoundingMode.DOWN).doubleValue();
        return dd;
    }

    @Override
    public String getParams()
    {
        return "N";
    }
}
