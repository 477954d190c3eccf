/*
 * Returns the second or third parameter according to the boolean first; both alternatives are
 * already in Params when Calc runs.
 */
package com.lannelix.expr;

public class RPNFunctionIF extends RPNFunction
{
    @Override
    public Object Calc()
    {
        Object ExprResult = Params.get(0);

        if ((boolean) ExprResult)
        {
            return Params.get(1);
        }
        else
        {
            return Params.get(2);
        }
    }

    @Override
    public String getParams()
    {
        return "BAA";
    }
}
