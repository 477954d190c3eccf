/*
 * Returns the calendar year of a Date, read in the default time zone by the default Calendar.
 */
package com.lannelix.expr;

import java.util.Calendar;
import java.util.Date;

public class RPNFunctionYEAR extends RPNFunction
{
    @Override
    public Object Calc()
    {
        Calendar Cal = Calendar.getInstance();
        Cal.setTime((Date) Params.get(0));
        return Cal.get(Calendar.YEAR);
    }

    @Override
    public String getParams()
    {
        return "D";
    }
}
