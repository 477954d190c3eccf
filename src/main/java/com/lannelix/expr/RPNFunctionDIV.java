/*
 * Integer division: each number is parsed from its text and truncated to an int, so 7.9 div 2.5
 * gives 7/2 = 3.
 */
package com.lannelix.expr;

public class RPNFunctionDIV extends RPNFunction
{
    @Override
    public Object Calc()
    {
        int Value1 = (int) Double.parseDouble(Params.get(0).toString());
        int Value2 = (int) Double.parseDouble(Params.get(1).toString());

        return Value1 / Value2;
    }

    @Override
    public String getParams()
    {
        return "NN";
    }
}
