package com.lannelix.expr;

public class RPNFunctionSQLENCODE extends RPNFunction
{
    @Override
    public Object Calc()
    {
        // Doubles each single quote, so the text can sit inside a quoted SQL string.
        return ((String) Params.get(0)).replace("'", "''");
    }

    @Override
    public String getParams()
    {
        return "S";
    }
}
