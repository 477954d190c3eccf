/*
 * Adds a rounded number of months through Calendar, which clamps the day to the target month's
 * length, so 31 January plus 1 gives 28 or 29 February.
 */
package com.lannelix.expr;

import java.util.Calendar;
import java.util.Date;

public class RPNFunctionINCMONTH extends RPNFunction
{
    @Override
    public Object Calc()
    {
        Date Value = (Date) Params.get(0);

        Calendar Cal = Calendar.getInstance();
        Cal.setTime(Value);
        Cal.add(Calendar.MONTH, (int) Math.round(Double.parseDouble(Params.get(1).toString())));

        return Cal.getTime();
    }

    @Override
    public String getParams()
    {
        return "DN";
    }
}
