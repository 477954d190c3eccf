/*
 * Adds a rounded number of days to a Date through Calendar, so months and years roll over: 30
 * January plus 3 gives 2 February.
 */
package com.lannelix.expr;

import java.util.Calendar;
import java.util.Date;

public class RPNFunctionINCDATE extends RPNFunction
{
    @Override
    public Object Calc()
    {
        Date Value = (Date) Params.get(0);

        Calendar Cal = Calendar.getInstance();
        Cal.setTime(Value);
        Cal.add(Calendar.DAY_OF_MONTH, (int) Math.round(Double.parseDouble(Params.get(1).toString())));

        return Cal.getTime();
    }

    @Override
    public String getParams()
    {
        return "DN";
    }
}
