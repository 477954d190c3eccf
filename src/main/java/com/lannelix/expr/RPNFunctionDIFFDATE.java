package com.lannelix.expr;

import java.util.Date;

public class RPNFunctionDIFFDATE extends RPNFunction
{
    @Override
    public Object Calc()
    {
        Date Date1 = (Date) Params.get(0);
        Date Date2 = (Date) Params.get(1);

        // Positive when the first date is later. Truncated toward zero, so 36 hours gives 1.
        return (Date1.getTime() - Date2.getTime()) / (24L * 60 * 60 * 1000);
    }

    @Override
    public String getParams()
    {
        return "DD";
    }
}
