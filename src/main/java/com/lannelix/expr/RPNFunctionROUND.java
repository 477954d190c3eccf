/*
 * Truncates a number toward zero at two decimals, so -3.456 gives -3.45. BigDecimal.valueOf uses
 * the double's shortest text, so 0.29 stays 0.29.
 */
package com.lannelix.expr;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class RPNFunctionROUND extends RPNFunction
{
    @Override
    public Object Calc()
    {
        double Value = Double.parseDouble(Params.get(0).toString());
        int Decimals = 2;
        // Drops digits past two decimals: 3.456 gives 3.45.
        return BigDecimal.valueOf(Value).setScale(Decimals, RoundingMode.DOWN).doubleValue();
    }

    @Override
    public String getParams()
    {
        return "N";
    }
}
