/*
 * Formats a Date parameter as day.month.year, with day and month zero-padded to two digits, in the
 * default time zone.
 */
package com.lannelix.expr;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RPNFunctionDATETOSTR extends RPNFunction
{
    @Override
    public Object Calc()
    {
        return new SimpleDateFormat("dd.MM.yyyy").format((Date) Params.get(0));
    }

    @Override
    public String getParams()
    {
        return "D";
    }
}
