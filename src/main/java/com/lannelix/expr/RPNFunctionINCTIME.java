/*
 * Adds a rounded number of seconds to a Date, so 23:59:30 plus 45 crosses into the next day at
 * 00:00:15, and negative counts subtract.
 */
package com.lannelix.expr;

import java.util.Calendar;
import java.util.Date;

public class RPNFunctionINCTIME extends RPNFunction
{
    @Override
    public Object Calc()
    {
        Date Value = (Date) Params.get(0);

        Calendar Cal = Calendar.getInstance();
        Cal.setTime(Value);
        Cal.add(Calendar.SECOND, (int) Math.round(Double.parseDouble(Params.get(1).toString())));

        return Cal.getTime();
    }

    @Override
    public String getParams()
    {
        return "TN";
    }
}
