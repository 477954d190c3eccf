/*
 * Formats the second parameter, any Number, as a double with the DecimalFormat pattern from the
 * first.
 */
package com.lannelix.expr;

import java.text.DecimalFormat;

public class RPNFunctionFORMATFLOAT extends RPNFunction
{
    @Override
    public Object Calc()
    {
        DecimalFormat Fmt = new DecimalFormat((String) Params.get(0));
        // Forces a plain hyphen as the negative prefix, overriding the locale's symbols and any
        // prefix in the pattern.
        Fmt.setNegativePrefix("-");

        return Fmt.format(((Number) Params.get(1)).doubleValue());
    }

    @Override
    public String getParams()
    {
        return "SN";
    }
}
