/*
 * Returns a new random UUID in its 36-character hyphenated text form and takes no parameters.
 */
package com.lannelix.expr;

import java.util.UUID;

public class RPNFunctionGUID extends RPNFunction
{
    @Override
    public Object Calc()
    {
        return UUID.randomUUID().toString();
    }

    @Override
    public String getParams()
    {
        return "";
    }
}
