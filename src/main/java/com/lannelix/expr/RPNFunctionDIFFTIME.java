/*
 * Returns the difference between two Dates in whole seconds, first minus second, as a long
 * truncated toward zero.
 */
package com.lannelix.expr;

import java.util.Date;

public class RPNFunctionDIFFTIME extends RPNFunction
{
    @Override
    public Object Calc()
    {
        Date Date1 = (Date) Params.get(0);
        Date Date2 = (Date) Params.get(1);

        return (Date1.getTime() - Date2.getTime()) / 1000;
    }

    @Override
    public String getParams()
    {
        return "TT";
    }

}
