/*
 * Pads with the first character of the pad string, on the left when the side is "L" and on the
 * right otherwise, to exactly Size characters.
 */
package com.lannelix.expr;

public class RPNFunctionPAD extends RPNFunction
{
    @Override
    public Object Calc()
    {
        String Value = (String) Params.get(0);
        String PadChar = (String) Params.get(1);
        String LR = (String) Params.get(2);
        int Size = (int) Math.round(Double.parseDouble(Params.get(3).toString()));

        if (LR.equals("L"))
        {
            for (int i = 0; i < Size; i++)
            {
                Value = PadChar.charAt(0) + Value;
            }
            // Keeps only the last Size characters, so a longer value is cut from the left: "abc"
            // sized 2 gives "bc".
            return Value.substring(Value.length() - Size);
        }
        else
        {
            for (int i = 0; i < Size; i++)
            {
                Value = Value + PadChar.charAt(0);
            }
            // Keeps the first Size characters, so "abc" sized 2 gives "ab".
            return Value.substring(0, Size);
        }
    }

    @Override
    public String getParams()
    {
        return "SSSN";
    }
}
