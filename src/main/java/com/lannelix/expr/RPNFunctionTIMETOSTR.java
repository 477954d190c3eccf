/*
 * Formats the time of day of a Date as 24-hour HH:mm:ss in the default time zone, ignoring its
 * date.
 */
package com.lannelix.expr;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RPNFunctionTIMETOSTR extends RPNFunction
{
    @Override
    public Object Calc()
    {
        return new SimpleDateFormat("HH:mm:ss").format((Date) Params.get(0));
    }

    @Override
    public String getParams()
    {
        return "D";
    }
}
