/*
 * Returns the day of the month, 1 to 31, of a Date parameter, read in the default time zone by the
 * default Calendar.
 */
package com.lannelix.expr;

import java.util.Calendar;
import java.util.Date;

public class RPNFunctionDAY extends RPNFunction
{
    @Override
    public Object Calc()
    {
        Calendar Cal = Calendar.getInstance();
        Cal.setTime((Date) Params.get(0));
        return Cal.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public String getParams()
    {
        return "D";
    }
}
