/*
 * Operator node of the postfix list. GetValue consumes its own slot, evaluates the nodes to its
 * left through their own GetValue calls, and combines the results by OperatorType. It handles
 * numbers, strings, booleans and Dates, and does arithmetic on doubles parsed from each value's
 * text. Every GetValue moves the owner's shared Position cursor back past what it consumed, so
 * nested operators find their operands only if the calls run in this order.
 */
package com.lannelix.expr;

import java.util.Date;

public class RPNOperator extends RPNObject
{
    /**
     * Defaults to the first RPNTokenType constant until set; both switches in GetValue dispatch on
     * it.
     */
    public RPNExpr.RPNTokenType OperatorType = RPNExpr.RPNTokenType.values()[0];
    /**
     * Operator text returned by toString.
     */
    public String OperatorStr;

    public RPNOperator(RPNExpr AOwner, RPNObjectType AObjectType)
    {
        super(AOwner, AObjectType);
    }

    public String toString()
    {
        return OperatorStr;
    }

    public Object GetValue()
    {
        // Steps back past this operator; the node now under the cursor is the right-hand operand,
        // which moves the cursor past itself and its own operands.
        Owner.Position--;
        Object Value1 = Owner.RPNList.get(Owner.Position).GetValue();

        // Unary types return after reading one operand; UnaryMinus yields a Double, so -5 gives
        // -5.0.
        switch (OperatorType)
        {
            case UnaryPlus:
            {
                return Value1;
            }
            case UnaryMinus:
            {
                if (!IsNumeric(Value1))
                {
                    throw new RuntimeException("Can't calculate " + RPNExpr.RPNTokenType.UnaryMinus.toString()
                            + " " + Value1 + ".");
                }
                return -((Number) Value1).doubleValue();
            }
            case Not:
            {
                if (!(Value1 instanceof Boolean))
                {
                    throw new RuntimeException("Can't calculate " + RPNExpr.RPNTokenType.Not.toString()
                            + " " + Value1 + ".");
                }
                return !((boolean) Value1);
            }
        }

        // The left operand is evaluated second and lands in Value2, so every binary case computes
        // Value2 op Value1: for "7 2 -", Value1 is 2 and Value2 is 7.
        Object Value2 = null;
        // Reads the left operand only while the cursor is inside the list; otherwise Value2 stays
        // null.
        if (Owner.Position >= 0)
        {
            Value2 = Owner.RPNList.get(Owner.Position).GetValue();
        }

        switch (OperatorType)
        {
            case Plus:
            {
                // Addition needs two Numbers: 2 and 3.5 give 5.5, while 1 and "a" concatenate to
                // "1a".
                if (IsNumeric(Value1) && IsNumeric(Value2))
                {
                    return Double.parseDouble(Value2.toString()) + Double.parseDouble(Value1.toString());
                }
                else
                {
                    return Value2 +  "" + Value1;
                }
            }
            case Minus:
            {
                // Operands go through their text, so the numeric string "5" minus 2 gives 3.0;
                // other text throws NumberFormatException.
                return Double.parseDouble(Value2.toString()) - Double.parseDouble(Value1.toString());
            }
            case Mulitiply:
            {
                return Double.parseDouble(Value2.toString()) * Double.parseDouble(Value1.toString());
            }
            case Divide:
            {
                // Double division: a zero divisor gives Infinity or NaN instead of throwing.
                return Double.parseDouble(Value2.toString()) / Double.parseDouble(Value1.toString());
            }
            // As the DIV and MOD functions: each operand truncates to an int first.
            case Div:
            {
                return (int) Double.parseDouble(Value2.toString()) / (int) Double.parseDouble(Value1.toString());
            }
            case Mod:
            {
                return (int) Double.parseDouble(Value2.toString()) % (int) Double.parseDouble(Value1.toString());
            }
            case GreateOrEqual:
            {
                // Only two Dates compare as dates; a Date against a number falls to parsing its
                // text and throws NumberFormatException.
                if (IsDate(Value1) && IsDate(Value2))
                {
                    Date Date1 = (Date) Value2;
                    Date Date2 = (Date) Value1;
                    return Date1.after(Date2) || Date1.equals(Date2);
                }
                else
                {
                    return Double.parseDouble(Value2.toString()) >= Double.parseDouble(Value1.toString());
                }
            }
            case LessOrEqual:
            {
                if (IsDate(Value1) && IsDate(Value2))
                {
                    Date Date1 = (Date) Value2;
                    Date Date2 = (Date) Value1;
                    return Date1.before(Date2) || Date1.equals(Date2);
                }
                else
                {
                    return Double.parseDouble(Value2.toString()) <= Double.parseDouble(Value1.toString());
                }
            }
            case Less:
            {
                if (IsDate(Value1) && IsDate(Value2))
                {
                    Date Date1 = (Date) Value2;
                    Date Date2 = (Date) Value1;
                    return Date1.before(Date2);
                }
                else
                {
                    return Double.parseDouble(Value2.toString()) < Double.parseDouble(Value1.toString());
                }
            }
            case Greater:
            {
                if (IsDate(Value1) && IsDate(Value2))
                {
                    Date Date1 = (Date) Value2;
                    Date Date2 = (Date) Value1;
                    return Date1.after(Date2);
                }
                else
                {
                    return Double.parseDouble(Value2.toString()) > Double.parseDouble(Value1.toString());
                }
            }
            case Equal:
            {
                if (IsDate(Value1) && IsDate(Value2))
                {
                    Date Date1 = (Date) Value2;
                    Date Date2 = (Date) Value1;
                    return Date1.equals(Date2);
                }
                else if (IsNumeric(Value1) && IsNumeric(Value2))
                {
                    // Compares by double value, so Integer 2 equals Double 2.0.
                    return Double.parseDouble(Value2.toString()) == Double.parseDouble(Value1.toString());
                }
                else
                {
                    // Other mixes compare as text: "2" equals 2, but "2" against 2.0 is false,
                    // since that number prints as "2.0".
                    return String.valueOf(Value2).equals(String.valueOf(Value1));
                }
            }
            case NotEqual:
            {
                if (IsDate(Value1) && IsDate(Value2))
                {
                    Date Date1 = (Date) Value2;
                    Date Date2 = (Date) Value1;
                    return !Date1.equals(Date2);
                }
                else if (IsNumeric(Value1) && IsNumeric(Value2))
                {
                    return Double.parseDouble(Value2.toString()) != Double.parseDouble(Value1.toString());
                }
                else
                {
                    return !String.valueOf(Value2).equals(String.valueOf(Value1));
                }
            }
            case And:
            {
                // Both sides were already evaluated above; && only skips the second cast, so false
                // And "x" gives false, while true And "x" throws ClassCastException.
                return (boolean) Value2 && (boolean) Value1;
            }
            case Or:
            {
                return (boolean) Value2 || (boolean) Value1;
            }
            default:
            {
                // Token types with no case here end evaluation with a RuntimeException.
                throw new RuntimeException("Can't calculate " + RPNExpr.RPNTokenType.Not.toString()
                        + " " + Value1 + ".");
            }
        }
    }
}
