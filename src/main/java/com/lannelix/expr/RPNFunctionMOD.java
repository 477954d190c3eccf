/*
 * Integer remainder after truncating both numbers to int; the sign follows the dividend, so -7 mod
 * 3 gives -1.
 */
package com.lannelix.expr;

public class RPNFunctionMOD extends RPNFunction
{
    @Override
    public Object Calc()
    {
        int Value1 = (int) Double.parseDouble(Params.get(0).toString());
        int Value2 = (int) Double.parseDouble(Params.get(1).toString());

        return Value1 % Value2;
    }

    @Override
    public String getParams()
    {
        return "NN";
    }
}
