/*
 * ABS: takes one number parameter and returns its absolute value as a double.
 */
package com.lannelix.expr;

public class RPNFunctionABS extends RPNFunction {

    @Override
    public Object Calc(){
        return StrictMath.abs(Double.parseDouble(this.Params.get(0).toString()));
    }
    
    @Override
    public String getParams(){
        return "N";
    }
}
