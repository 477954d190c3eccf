/*
 * Returns the current moment as a new Date and takes no parameters.
 */
package com.lannelix.expr;

import java.util.Date;

public class RPNFunctionNOW extends RPNFunction
{
    @Override
    public Object Calc()
    {
        return new Date();
    }

    @Override
    public String getParams()
    {
        return "";
    }
}
