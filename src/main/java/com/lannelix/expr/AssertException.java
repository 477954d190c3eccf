/*
 * Unchecked exception whose getMessage returns exactly the text given to its constructor.
 */
package com.lannelix.expr;

public class AssertException extends RuntimeException{
    private String msg;

    public AssertException(String msg){
        this.msg = msg;
    }

    @Override
    public String getMessage() {
        return this.msg;
    }
}
