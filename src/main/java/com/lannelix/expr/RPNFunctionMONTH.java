/*
 * Returns the month of a Date as 1 to 12, adding one to Calendar's zero-based month, read in the
 * default time zone.
 */
package com.lannelix.expr;

import java.util.Calendar;
import java.util.Date;

public class RPNFunctionMONTH extends RPNFunction
{
    @Override
    public Object Calc()
    {
        Calendar Cal = Calendar.getInstance();
        Cal.setTime((Date) Params.get(0));
        return Cal.get(Calendar.MONTH) + 1;
    }

    @Override
    public String getParams()
    {
        return "D";
    }
}
