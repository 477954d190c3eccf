/*
 * Base type for function items in the postfix list; subclasses supply their parameter letters
 * through getParams and their result through Calc. RPNEnvironment.FindFunction creates each
 * instance and sets Owner, and the parser places it after its arguments. On evaluation, GetValue
 * reads one value per parameter letter from the items to its left, and CheckParams converts and
 * checks them. Calc then turns them into the result.
 */
package com.lannelix.expr;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RPNFunction extends RPNObject {

    public String FunctionStr;
    /**
     * Argument values in left-to-right order, converted in place by CheckParams; Calc reads them
     * by index.
     */
    protected ArrayList<Object> Params = new ArrayList<Object>();

    @Override
    public String toString(){
        return this.FunctionStr;
    }

    @Override
    public Object GetValue()
    {
        int i;
        // Moves Position off this item; each argument's GetValue then moves it past its own
        // subtree. Inserting at the front undoes the right-to-left reading: for x y F, y is read
        // first and x is inserted before it, giving [x, y].
        this.Owner.Position -= 1;
        String DestParams = getParams();
        for (i=0;i<DestParams.length();i++)
        {
            this.Params.add(0, this.Owner.RPNList.get(this.Owner.Position).GetValue());
        }
        this.CheckParams();
        return this.Calc();
    }

    /**
     * ParamPos is zero-based, while the message counts from 1.
     */
    private void DoRaise(String AType, String Value, int ParamPos)
    {
        throw new RuntimeException("Parameter " + new Integer(ParamPos + 1).toString() + " should be of type " + AType + ". " + 
            		               "Value of parameter is " + Value + ".");
    }

    /**
     * Does nothing here, as does Aggregate; neither is called in this class.
     */
    public void Reset()
    {
        //Override in descendent classes
    }

    public void Aggregate()
    {
        //Override in descendent classes
    }

    public Object Calc()
    {
        //Override in descendent classes
        return null;
    }

    /**
     * One letter per parameter: B, N, S, D or T (a time, converted and checked as D). Length is
     * the arity, and other letters are neither converted nor checked.
     */
    public String getParams()
    {
        //Override in descendent classes
        return "";
    }

    /**
     * Converts each argument toward the type its letter names, then raises through DoRaise if the
     * value still has another type. A conversion that throws is ignored, so the type check reports
     * the original value.
     */
    public void CheckParams()
    {
        String DestParams = this.getParams();
        for(int i=0;i<DestParams.length();i++)
        {
            switch (DestParams.charAt(i)){
                case 'B':
                    // Numbers become true when non-zero, so 0 gives false and 2 gives true; the
                    // strings TRUE and FALSE are accepted in any case.
                    if (this.IsNumeric(this.Params.get(i)))
                        this.Params.set(i, ((Number)this.Params.get(i)).doubleValue() != 0);
                    else
                    if (this.Params.get(i) instanceof String)
                    {
                        if (((String)this.Params.get(i)).toUpperCase().equals("TRUE"))
                            this.Params.set(i, true);
                        else
                        if (((String)this.Params.get(i)).toUpperCase().equals("FALSE"))
                            this.Params.set(i, false);
                    }

                    if (!(this.Params.get(i) instanceof Boolean))
                        this.DoRaise("Boolean", String.valueOf(this.Params.get(i)), i);
                    break;
                case 'N':
                    // A string that RPNUtils.strToNum cannot convert stays a string and is then
                    // rejected.
                    if (this.Params.get(i) instanceof String)
                        try{
                            this.Params.set(i, RPNUtils.strToNum((String)this.Params.get(i)));
                        }
                        catch (Exception e){
                            //do nothing
                        }
                    if (!(this.IsNumeric(this.Params.get(i))))
                        this.DoRaise("Number", String.valueOf(this.Params.get(i)), i);
                    break;
                case 'S':
                    // Numbers use toString, so the literal 5, parsed as a double, becomes "5.0";
                    // dates are formatted as dd.MM.yyyy and booleans as TRUE or FALSE.
                    if (this.IsNumeric(this.Params.get(i)))
                        this.Params.set(i, this.Params.get(i).toString());
                    else
                    if (this.Params.get(i) instanceof Date)
                        this.Params.set(i, new SimpleDateFormat("dd.MM.yyyy").format(((Date)this.Params.get(i))));
                    else
                    if (this.Params.get(i)  instanceof Boolean)
                    {
                        if (((Boolean)this.Params.get(i)) == true)
                            this.Params.set(i, "TRUE");
                        else
                            this.Params.set(i, "FALSE");
                    }
                    if (!(this.Params.get(i)  instanceof String))
                        this.DoRaise("String", String.valueOf(this.Params.get(i)), i);
                    break;
                case 'T':
                case 'D':
                    // Strings go through RPNUtils.SmartStrToDate, which needs Owner.activity to be
                    // set.
                    if (this.Params.get(i)  instanceof String)
                        try {
                            this.Params.set(i, RPNUtils.SmartStrToDate(Owner.activity.getApplicationContext(), (String)this.Params.get(i)));
                        }
                        catch (Exception e){
                            //do nothing
                        }
                    if (!(this.Params.get(i)  instanceof Date))
                        this.DoRaise("DateTime", String.valueOf(this.Params.get(i)), i);
                    break;
            }
        }
    }

}
