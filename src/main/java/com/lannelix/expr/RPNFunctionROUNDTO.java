/*
 * Truncates a number toward zero at the power of ten given by the second number and returns a
 * double.
 */
package com.lannelix.expr;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class RPNFunctionROUNDTO extends RPNFunction
{
    @Override
    public Object Calc()
    {
        double Value = Double.parseDouble(Params.get(0).toString());
        double Digits = Double.parseDouble(Params.get(1).toString());

        // Negated to become a BigDecimal scale: digits 2 gives scale -2, so 1234.5 becomes 1200,
        // while digits -1 keeps one decimal.
        Digits = -Digits;
        return BigDecimal.valueOf(Value).setScale((int) Digits, RoundingMode.DOWN).doubleValue();
    }

    @Override
    public String getParams()
    {
        return "NN";
    }
}
