/*
 * Converts a number to text through a double, so 5 becomes "5.0" and 10000000 becomes "1.0E7".
 */
package com.lannelix.expr;

public class RPNFunctionNUMTOSTR extends RPNFunction
{
    @Override
    public Object Calc()
    {
        double ValueDouble = Double.parseDouble(Params.get(0).toString());

        return Double.toString(ValueDouble);
    }

    @Override
    public String getParams()
    {
        return "N";
    }
}
