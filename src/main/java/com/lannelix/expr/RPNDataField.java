/*
 * Postfix-list item for a [name] field; evaluating it steps Owner.Position left and asks
 * Owner.Environment.CalcDataField, returning null.
 */
package com.lannelix.expr;

public class RPNDataField extends RPNObject
{
    public RPNDataField(RPNExpr owner, RPNObjectType objType)
    {
        super(owner, objType);
    }

    public String Field;

    @Override
    public String toString(){
        return this.Field;
    }

    @Override
    public Object GetValue(){
        this.Owner.Position--;
        this.Owner.Environment.CalcDataField(this.Field, null);
        return null;
    }
}
