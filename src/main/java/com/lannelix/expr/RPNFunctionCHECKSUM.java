package com.lannelix.expr;

public class RPNFunctionCHECKSUM extends RPNFunction
{
    @Override
    public Object Calc()
    {
        String Value = (String) Params.get(0);
        String CheckName = (String) Params.get(1);

        // Any other check name yields an empty string.
        if (CheckName.equals("kappahl"))
        {
            return kappahl(Value);
        }

        return "";
    }

    /**
     * Weights digits 2,1,2,… from the left, adds the digits of each product and returns 10 minus
     * (sum mod 10), or "0" when the sum is a multiple of ten. "74" gives 5+4=9, so "1". Non-digits
     * throw.
     */
    private String kappahl(String Value)
    {
        int Checksum = 0;
        int Count = 2;
        int TempValue = 0;
        for (int i = 0; i < Value.length(); i++)
        {
            TempValue = Integer.parseInt(String.valueOf(Value.charAt(i))) * Count;

            if (TempValue > 9)
            {
                String TempValueStr = Integer.toString(TempValue);
                TempValue = 0;
                for (int j = 0; j < TempValueStr.length(); j++)
                {
                    TempValue = TempValue + Integer.parseInt(String.valueOf(TempValueStr.charAt(j)));
                }
            }

            Checksum += TempValue;

            if (Count == 2)
            {
                Count = 1;
            }
            else
            {
                Count = 2;
            }
        }

        return Integer.toString((10 - (Checksum % 10)) % 10);
    }

    @Override
    public String getParams()
    {
        return "SS";
    }
}
