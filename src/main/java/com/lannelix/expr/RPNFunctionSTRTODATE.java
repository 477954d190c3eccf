/*
 * Parses the string into a Date with RPNUtils.SmartStrToDate and the owner's activity context;
 * failures propagate.
 */
package com.lannelix.expr;

public class RPNFunctionSTRTODATE extends RPNFunction
{
    @Override
    public Object Calc()
    {
        String ValueDate = (String) Params.get(0);

        return RPNUtils.SmartStrToDate(Owner.activity.getApplicationContext(), ValueDate);
    }

    @Override
    public String getParams()
    {
        return "S";
    }
}
