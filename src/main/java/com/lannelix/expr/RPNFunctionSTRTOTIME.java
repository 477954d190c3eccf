/*
 * Parses 24-hour hours:minutes:seconds text into a Date on the epoch day in the default time zone.
 */
package com.lannelix.expr;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class RPNFunctionSTRTOTIME extends RPNFunction
{
    @Override
    public Object Calc()
    {
        String Value = (String) Params.get(0);

        try
        {
            // The formatter is lenient, so out-of-range fields roll over, as in "25:00:00".
            return new SimpleDateFormat("HH:mm:ss").parse(Value);
        }
        catch (ParseException pe)
        {
            // Wraps the checked ParseException in an unchecked one naming the text, since Calc
            // declares no exceptions.
            throw new RuntimeException(Value + " is not a valid time.");
        }
    }

    @Override
    public String getParams()
    {
        return "S";
    }
}
