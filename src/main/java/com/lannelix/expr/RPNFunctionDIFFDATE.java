package com.lannelix.expr;

import java.util.Date;
import java.util.TimeZone;

public class RPNFunctionDIFFDATE extends RPNFunction
{
    @Override
    public Object Calc()
    {
        Date Date1 = (Date) Params.get(0);
        Date Date2 = (Date) Params.get(1);

        // Positive when the first date is later. Truncated toward zero, so 36 hours gives 1. Counted
        // in local time, so a day across a daylight-saving change counts as one.
        TimeZone Zone = TimeZone.getDefault();
        return (Date1.getTime() + Zone.getOffset(Date1.getTime()) - Date2.getTime() - Zone.getOffset(Date2.getTime())) / (24L * 60 * 60 * 1000);
    }

    @Override
    public String getParams()
    {
        return "DD";
    }
}
