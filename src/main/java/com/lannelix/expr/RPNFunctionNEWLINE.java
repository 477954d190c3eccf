/*
 * Returns a single line-feed character as a string and takes no parameters.
 */
package com.lannelix.expr;

public class RPNFunctionNEWLINE extends RPNFunction
{
    @Override
    public Object Calc()
    {
        return "\n";
    }

    @Override
    public String getParams()
    {
        return "";
    }
}
