/*
 * Gives today's date as a Date with the time set to midnight, and takes no parameters.
 */
package com.lannelix.expr;

import java.util.Calendar;

public class RPNFunctionDATE extends RPNFunction
{
    @Override
    public Object Calc()
    {
        // Today at 00:00:00.000 in the default time zone.
        Calendar Cal = Calendar.getInstance();
        Cal.set(Calendar.HOUR_OF_DAY, 0);
        Cal.set(Calendar.MINUTE, 0);
        Cal.set(Calendar.SECOND, 0);
        Cal.set(Calendar.MILLISECOND, 0);

        return Cal.getTime();
    }

    @Override
    public String getParams()
    {
        // An empty parameter string means the function takes no arguments.
        return "";
    }
}
