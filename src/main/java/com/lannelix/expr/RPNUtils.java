package com.lannelix.expr;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RPNUtils
{
    /**
     * Integral text gives an Integer, other numeric text a Double. Non-numeric text throws
     * NumberFormatException (ISNUM relies on that).
     */
    public static Object strToNum(String Value)
    {
        try
        {
            return Integer.valueOf(Value);
        }
        catch (NumberFormatException e)
        {
            return Double.valueOf(Value);
        }
    }

    /**
     * Tries "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd.MM.yyyy" (DATETOSTR's output) and then the
     * device's short date format. Text none of them reads throws (ISDATE relies on that).
     */
    public static Date SmartStrToDate(Context context, String Value)
    {
        String[] Formats = new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd.MM.yyyy"};
        for (int i = 0; i < Formats.length; i++)
        {
            try
            {
                SimpleDateFormat Format = new SimpleDateFormat(Formats[i]);
                Format.setLenient(false);
                return Format.parse(Value);
            }
            catch (ParseException e)
            {
                //try the next format
            }
        }
        try
        {
            java.text.DateFormat Format = DateFormat.getDateFormat(context);
            Format.setLenient(false);
            return Format.parse(Value);
        }
        catch (ParseException e)
        {
            throw new RuntimeException(Value + " is not a valid date.");
        }
    }
}
