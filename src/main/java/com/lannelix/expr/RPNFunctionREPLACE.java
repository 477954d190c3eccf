package com.lannelix.expr;

public class RPNFunctionREPLACE extends RPNFunction
{
    @Override
    public Object Calc()
    {
        String Value = (String) Params.get(0);
        String Search = (String) Params.get(1);
        String Replace = (String) Params.get(2);

        // Replaces every literal occurrence. No regular expressions are interpreted.
        return Value.replace(Search, Replace);
    }

    @Override
    public String getParams()
    {
        return "SSS";
    }
}
