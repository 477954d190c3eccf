/*
 * Returns a substring chosen by a 1-based start and a length, each rounded to an integer, with the
 * range clamped to the string.
 */
package com.lannelix.expr;

public class RPNFunctionCOPY extends RPNFunction
{
    @Override
    public Object Calc()
    {
        String Value = (String) Params.get(0);
        int From = (int) Math.round(Double.parseDouble(Params.get(1).toString()));
        int Size = (int) Math.round(Double.parseDouble(Params.get(2).toString()));

        // Shifts the start to 0-based: start 2 and size 3 on "abcdef" give indices 1 to 4, so
        // "bcd"; start 0 gives "ab".
        From--;
        int To = From + Size;
        if (To > Value.length())
        {
            To = Value.length();
        }
        if (From < 0)
        {
            From = 0;
        }
        if (From < To)
        {
            return Value.substring(From, To);
        }
        else
        {
            return "";
        }
    }

    @Override
    public String getParams()
    {
        return "SNN";
    }
}
