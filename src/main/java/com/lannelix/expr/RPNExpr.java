/*
 * Compiles an infix expression into a reverse Polish list and evaluates it. Prepare runs the
 * nested recursive-descent RPNParser over expression, which appends operands, variable and field
 * references, operators and function objects to RPNList so that each item follows its operands.
 * GetValue then starts at the last item, and each item walks the shared Position cursor leftwards
 * to collect its operands. Environment supplies functions, Variables holds user values keyed by
 * upper-case name, and the optional listener supplies values for unknown names while parsing. Set
 * expression, and Environment if functions are needed, then call Prepare before GetValue.
 */
package com.lannelix.expr;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;

public class RPNExpr {

    /**
     * Used by RPNFunction.CheckParams for the application context when strings are turned into
     * dates, so it must be non-null whenever a D or T parameter receives a string.
     */
    public Activity activity;

    /**
     * Asked by the parser for the value of an identifier that is neither a function nor a known
     * variable.
     */
    private RPNGetVariableEvent mListener;

    /**
     * Source text for Prepare; the one-argument constructor leaves it null, so it must be assigned
     * before Prepare.
     */
    public String expression;
    /**
     * Evaluation cursor into RPNList shared by all items: GetValue sets it to the last index and
     * each item moves it left past the items it consumes.
     */
    public int Position;
    /**
     * May be null, in which case no identifier is looked up as a function.
     */
    public RPNEnvironment Environment;
    /**
     * Keys are upper-case names (see AddVariable), so lookups are case-insensitive provided
     * callers upper-case the name as well.
     */
    public SortedMap<String, RPNUserVariable> Variables = new TreeMap<String, RPNUserVariable>();
    /**
     * Postfix form built by Prepare: for 1 + 2*3 it holds 1, 2, 3, *, + in that order.
     */
    public ArrayList<RPNObject> RPNList = new ArrayList<RPNObject>();

    public RPNExpr(Activity activity, String expr){
        this.activity = activity;
        this.expression = expr;
    }
    public RPNExpr(Activity activity){
        this.activity = activity;
    }

    public void setGetVariableEvent(RPNGetVariableEvent event){
        this.mListener = event;
    }

    /**
     * Token kinds set by NextToken; UnaryPlus and UnaryMinus come only from the parser relabelling
     * operators, and Unknown is also the state before the first token.
     */
    public enum RPNTokenType
    {
        Unknown, Eof, StartParentheses, EndParentheses, Ident, String, Number, DateTime, Boolean, EndParam,
        SquareBracket, Mulitiply, Divide, Div, Mod, Plus, Minus, Less, Greater, LessOrEqual, GreateOrEqual, NotEqual, Equal,
        Or, And, Not, UnaryPlus, UnaryMinus
    }

    /**
     * Recursive-descent parser with one token of lookahead held in token and tokenType. Precedence
     * rises from Evaluate (comparisons) through Expression (+, -, OR) and Term (*, /, /=, %=, AND)
     * to Factor (literals, names, groups, NOT and signs). Each rule emits its operands before its
     * operator, which yields postfix order directly. previousTokenType lets the rules tell a unary
     * sign from a binary one.
     */
    public class RPNParser
    {

        /**
         * Characters that can start an operator token; a second character is joined only when the
         * pair is listed in doubleOperators.
         */
        private char[] operators = new char[] {'+', '-', '*', '/', '<', '>', '=', '%'};

        private String[] doubleOperators = new String[] {"<>", ">=", "<=", "%=", "/="};

        private String expr;
        private int curPos;
        public RPNExpr Owner;
        private RPNTokenType tokenType = RPNTokenType.Unknown;
        private RPNTokenType previousTokenType = RPNTokenType.Unknown;
        private String token;

        public RPNParser(String expr)
        {
            this.expr = expr;
        }

        public final String getToken()
        {
            return token;
        }

        public final RPNTokenType getTokenType()
        {
            return tokenType;
        }

        public final RPNTokenType getPreviousTokenType()
        {
            return previousTokenType;
        }

        /**
         * The position is curPos after the token was read: just past the token for most kinds, but
         * on the character itself for an Unknown token, which NextToken does not consume.
         */
        private void UnexpectedToken()
        {
            throw new RuntimeException("Unexpected token >" + getToken() + "< in expression >" +
                this.expr + "< at position " + new Integer(this.curPos).toString() + ".");
        }

        /**
         * Every character at or below space, including tabs and line breaks, counts as blank.
         */
        private void SkipBlanks()
        {
            while(this.curPos < this.expr.length() && this.expr.charAt(this.curPos) <= ' ') curPos++;
        }

        /**
         * Takes a start and a length, not an end index.
         */
        private void SetString(int Start, int Length)
        {
            token = this.expr.substring(Start, Start + Length);
        }

        private boolean IsOperator(char Value)
        {
            boolean result = false;
            for(int i=0;i<operators.length; i++)
                if (Value == operators[i])
                {
                    result = true;
                    break;
                }
            return result;
        }

        private boolean IsDoubleOperator(String Value)
        {
            boolean result = false;
            for(int i=0;i<doubleOperators.length;i++)
                if (doubleOperators[i].equals(Value))
                {
                    result = true;
                    break;
                }
            return result;
        }

        private void CheckToken(String S)
        {
            if (!getToken().equals(S)){
                throw new RuntimeException("Token >" + S + "< expected but >" + getToken() + "< found in expression >" + expr);
            }
        }

        private void NotTerminated(String Token)
        {
            throw new RuntimeException(Token + " not terminated in expression >" + expr + "<.");
        }

        /**
         * Reads one token starting at curPos into token and tokenType, first saving the old type
         * as previousTokenType. Once the end is reached it gives Eof with an empty token on every
         * further call.
         */
        public final void NextToken()
        {
            String upperToken;

            previousTokenType = tokenType;
            this.SkipBlanks();
            if (this.curPos == this.expr.length())
            {
                tokenType = RPNTokenType.Eof;
                this.token = "";
            }
            else if (Character.isLetter(this.expr.charAt(this.curPos)) || this.expr.charAt(this.curPos) == '_')
            {
                int start = this.curPos;
                this.curPos = start + 1;
                while(this.curPos < this.expr.length() && (Character.isLetterOrDigit(this.expr.charAt(this.curPos)) ||
                    this.expr.charAt(this.curPos) == '_' || this.expr.charAt(this.curPos) == '.'))
                    this.curPos++;
                tokenType = RPNTokenType.Ident;
                this.SetString(start, this.curPos - start);
                upperToken = token.toUpperCase();
                if (upperToken.equals("AND"))
                {
                    tokenType = RPNTokenType.And;
                }
                else if (upperToken.equals("OR"))
                    tokenType = RPNTokenType.Or;
                else if (upperToken.equals("NOT"))
                    tokenType = RPNTokenType.Not;
                else if (upperToken.equals("TRUE"))
                    tokenType = RPNTokenType.Boolean;
                else if (upperToken.equals("FALSE"))
                    tokenType = RPNTokenType.Boolean;
            }
            else if (this.expr.charAt(this.curPos) == '\'')
            {
                // Quoted string with a doubled quote as escape: for 'it''s' the loop passes both
                // inner quotes, stops on the closing one, and the token becomes it's.
                this.curPos++;
                boolean wasQuote = false;
                int start = this.curPos;
                boolean found = false;
                while(this.curPos < this.expr.length())
                {
                    if (this.expr.charAt(this.curPos) == '\'')
                    {
                        wasQuote = true;
                        this.curPos++;
                        // a doubled quote is an escaped quote inside the string
                        if (this.curPos < this.expr.length() && this.expr.charAt(this.curPos) == '\'')
                            wasQuote = true;
                        else
                        {
                            // Step back onto the closing quote so SetString ends before it; the
                            // increment after SetString then moves past it.
                            this.curPos--;
                            found = true;
                            break;
                        }
                    }
                    this.curPos++;
                }
                if (found)
                {
                    tokenType = RPNTokenType.String;
                    this.SetString(start, this.curPos - start);
                    if (wasQuote)
                        token = token.replace("''", "'");
                    this.curPos++;
                }
                else
                    this.NotTerminated("String");
            }
            else if (this.IsOperator(this.expr.charAt(this.curPos)))
            {
                // Extends the operator while the first character plus the next one is in
                // doubleOperators, so "<=" is one token but "< =" stays two, because blanks are
                // not skipped here.
                char oper1 = this.expr.charAt(this.curPos);
                int start = this.curPos;
                this.curPos++;
                while(this.curPos < this.expr.length() && IsDoubleOperator(oper1 + String.valueOf(this.expr.charAt(this.curPos))))
                    this.curPos++;
                this.SetString(start, this.curPos - start);
                if (token.equals("*"))
                    tokenType = RPNTokenType.Mulitiply;
                else if (token.equals("/"))
                    tokenType = RPNTokenType.Divide;
                else if (token.equals("/="))
                    tokenType = RPNTokenType.Div;
                else if (token.equals("%="))
                    tokenType = RPNTokenType.Mod;
                else if (token.equals("+"))
                    tokenType = RPNTokenType.Plus;
                else if (token.equals("-"))
                    tokenType = RPNTokenType.Minus;
                else if (token.equals("<"))
                    tokenType = RPNTokenType.Less;
                else if (token.equals(">"))
                    tokenType = RPNTokenType.Greater;
                else if (token.equals("<="))
                    tokenType = RPNTokenType.LessOrEqual;
                else if (token.equals(">="))
                    tokenType = RPNTokenType.GreateOrEqual;
                else if (token.equals("<>"))
                    tokenType = RPNTokenType.NotEqual;
                else if (token.equals("="))
                    tokenType = RPNTokenType.Equal;
            }
            else if (Character.isDigit(this.expr.charAt(this.curPos)))
            {
                // Takes digits and dots with no sign, so -1 is a Minus token followed by 1, and
                // 1.2.3 becomes one token that Double.parseDouble rejects in Factor.
                int start = this.curPos;
                this.curPos++;
                while(this.curPos < this.expr.length() && (Character.isDigit(this.expr.charAt(this.curPos)) || this.expr.charAt(this.curPos) == '.'))
                    this.curPos++;
                tokenType = RPNTokenType.Number;
                this.SetString(start, this.curPos - start);
            }
            else if (this.expr.charAt(this.curPos) == '"')
            {
                // A date literal runs to the next double quote; reaching the last character
                // without one reports "Date not terminated".
                this.curPos++;
                int start = this.curPos;
                while(true)
                {
                    if (this.curPos == this.expr.length() - 1 && this.expr.charAt(this.curPos) != '"')
                    {
                        NotTerminated("Date");
                    }
                    else if (this.expr.charAt(this.curPos) == '"')
                    {
                        tokenType = RPNTokenType.DateTime;
                        this.SetString(start, this.curPos - start);
                        this.curPos++;
                        break;
                    }
                    this.curPos++;
                }
            }
            else if (this.expr.charAt(this.curPos) == '(')
            {
                this.curPos++;
                tokenType = RPNTokenType.StartParentheses;
                token = "(";
            }
            else if (this.expr.charAt(this.curPos) == ')')
            {
                this.curPos++;
                tokenType = RPNTokenType.EndParentheses;
                token = ")";
            }
            else if (this.expr.charAt(this.curPos) == '[')
            {
                // Field name between square brackets, kept untrimmed, so [ a ] gives " a "; it
                // ends by the same rule as the date literal.
                this.curPos++;
                int start = this.curPos;
                while(true)
                {
                    if (this.curPos == this.expr.length() - 1 && this.expr.charAt(this.curPos) != ']')
                    {
                        NotTerminated("Square Bracket");
                    }
                    else if (this.expr.charAt(this.curPos) == ']')
                    {
                        tokenType = RPNTokenType.SquareBracket;
                        this.SetString(start, this.curPos - start);
                        this.curPos++;
                        break;
                    }
                    this.curPos++;
                }
            }
            else if (this.expr.charAt(this.curPos) == ';')
            {
                // Separates function arguments.
                this.curPos++;
                tokenType = RPNTokenType.EndParam;
                token = ";";
            }
            else
            {
                // Any other character, such as ',', becomes Unknown with an empty token and is not
                // consumed.
                tokenType = RPNTokenType.Unknown;
                token = "";
            }
        }

        /**
         * Lowest-precedence rule, for comparisons; recursing after adding the operator keeps
         * chains left-associative, so a < b = c gives a b < c =.
         */
        public final void Evaluate()
        {
            Expression();
            switch (getTokenType()){
                case Less:
                case Greater:
                case LessOrEqual:
                case GreateOrEqual:
                case NotEqual:
                case Equal:
                    // The operator is created now but added after the right operand, which places
                    // it behind both operands.
                    RPNOperator Operator = new RPNOperator(Owner, RPNObject.RPNObjectType.Operator);
                    Operator.OperatorType = getTokenType();
                    Operator.OperatorStr = getToken();
                    NextToken();
                    Expression();
                    Owner.RPNList.add(Operator);
                    Evaluate();
                    break;
            }
        }

        /**
         * Binary +, - and OR, left-associative through the same recursion: 1-2-3 becomes 1 2 - 3
         * -.
         */
        private void Expression()
        {
            RPNOperator Operator;
            Term();
            switch (getTokenType())
            {
                case Plus:
                case Minus:
                case Or:
                    // A sign right after the start, '(' or ';' left Term empty, so it is unary and
                    // covers the whole following Term: -2*3 gives 2 3 * UnaryMinus, and -2+3 gives
                    // 2 UnaryMinus 3 +.
                    if (getTokenType() == RPNTokenType.Plus || getTokenType() == RPNTokenType.Minus)
                    {
                        Operator = new RPNOperator(Owner, RPNObject.RPNObjectType.Operator);
                        Operator.OperatorType = getTokenType();
                        Operator.OperatorStr = getToken();
                        if (getTokenType() == RPNTokenType.Plus)
                            switch (getPreviousTokenType())
                            {
                                case Unknown:
                                case StartParentheses:
                                case EndParam:
                                    Operator.OperatorType = RPNTokenType.UnaryPlus;
                                    break;
                            }
                        else if (getTokenType() == RPNTokenType.Minus)
                            switch (getPreviousTokenType())
                            {
                                case Unknown:
                                case StartParentheses:
                                case EndParam:
                                    Operator.OperatorType = RPNTokenType.UnaryMinus;
                                    break;
                            }
                    }
                    else
                    {
                        Operator = new RPNOperator(Owner, RPNObject.RPNObjectType.Operator);
                        Operator.OperatorType = getTokenType();
                        Operator.OperatorStr = getToken();
                    }
                    NextToken();
                    Term();
                    Owner.RPNList.add(Operator);
                    Expression();
                    break;
            }
        }

        /**
         * AND binds as tightly as multiplication, so in a OR b AND c the AND is applied first.
         */
        private void Term()
        {
            RPNOperator Operator;
            Factor();
            switch (getTokenType()){
                case And:
                case Mulitiply:
                case Divide:
                case Div:
                case Mod:
                    // Left-associative like Expression: 8/4/2 becomes 8 4 / 2 /.
                    Operator = new RPNOperator(Owner, RPNObject.RPNObjectType.Operator);
                    Operator.OperatorType = getTokenType();
                    Operator.OperatorStr = getToken();
                    NextToken();
                    Factor();
                    Owner.RPNList.add(Operator);
                    Term();
                    break;
            }
        }

        private void Factor()
        {
            RPNDataField Field;
            RPNOperand Operand;
            RPNFunction Func;
            RPNVariable Variable;
            RPNOperator Operator;
            switch (getTokenType())
            {
                // A group parses a full Evaluate inside and then requires ')'.
                case StartParentheses:
                    NextToken();
                    Evaluate();
                    CheckToken(")");
                    NextToken();
                    break;
                case SquareBracket:
                    Field = new RPNDataField(Owner, RPNObject.RPNObjectType.DataField);
                    Field.Field = getToken();
                    Owner.RPNList.add(Field);
                    NextToken();
                    break;
                // Every number literal becomes a double.
                case Number:
                    Operand = new RPNOperand(Owner, RPNObject.RPNObjectType.Operand);
                    Operand.Value = Double.parseDouble(getToken());
                    Owner.RPNList.add(Operand);
                    NextToken();
                    break;
                case String:
                    Operand = new RPNOperand(Owner, RPNObject.RPNObjectType.Operand);
                    Operand.Value = getToken();
                    Owner.RPNList.add(Operand);
                    NextToken();
                    break;
                // The operand gets the millisecond count from Date.parse rather than a Date
                // object; a parse failure is rethrown with the literal in the message.
                case DateTime:
                    Operand = new RPNOperand(Owner, RPNObject.RPNObjectType.Operand);
                    try
                    {
                        Operand.Value = Date.parse(getToken());
                    }
                    catch(Exception e){
                        throw new RuntimeException(getToken() + " is not a valid date.");
                    }
                    Owner.RPNList.add(Operand);
                    NextToken();
                    break;
                // Boolean.parseBoolean ignores case, so TRUE and true both give true.
                case Boolean:
                    Operand = new RPNOperand(Owner, RPNObject.RPNObjectType.Operand);
                    Operand.Value = Boolean.parseBoolean(getToken());
                    Owner.RPNList.add(Operand);
                    NextToken();
                    break;
                // NOT takes a single Factor: NOT a AND b gives a NOT b AND.
                case Not:
                    Operator = new RPNOperator(Owner, RPNObject.RPNObjectType.Operator);
                    Operator.OperatorType = getTokenType();
                    Operator.OperatorStr = getToken();
                    NextToken();
                    Factor();
                    Owner.RPNList.add(Operator);
                    break;
                // Right after another operator a + or - is unary and, like NOT, takes a single
                // Factor: 2*-3 gives 2 3 UnaryMinus *. Elsewhere it ends the Factor as below.
                case Plus:
                case Minus:
                    switch (getPreviousTokenType())
                    {
                        case Mulitiply: case Divide: case Div: case Mod: case And: case Plus: case Minus: case Or: case Not:
                        case Less: case Greater: case LessOrEqual: case GreateOrEqual: case NotEqual: case Equal:
                            Operator = new RPNOperator(Owner, RPNObject.RPNObjectType.Operator);
                            Operator.OperatorType = getTokenType() == RPNTokenType.Plus ? RPNTokenType.UnaryPlus : RPNTokenType.UnaryMinus;
                            Operator.OperatorStr = getToken();
                            NextToken();
                            Factor();
                            Owner.RPNList.add(Operator);
                    }
                    break;
                // A name is tried as a function first, then as a known variable, then through the
                // listener, so a registered function shadows a variable of the same name.
                case Ident:
                    if (Owner.Environment != null)
                        Func = Owner.Environment.FindFunction(Owner, getToken().toUpperCase());
                    else
                        Func = null;
                    if (Func != null)
                    {
                        Func.FunctionStr = getToken().toUpperCase();
                        String ParamsStr = Func.getParams();
                        NextToken();
                        // Arity is the length of getParams: with two letters the input must read
                        // F(x;y), the first argument preceded by '(' and the rest by ';'. An extra
                        // argument then fails the ')' check, and a short list fails the ';' check.
                        if (ParamsStr.length() > 0) {
                            for (int i = 0; i < ParamsStr.length(); i++) {
                                if (i == 0)
                                    CheckToken("(");
                                else
                                    CheckToken(";");
                                NextToken();
                                Evaluate();
                            }
                        } else {
                            CheckToken("(");
                            NextToken();
                        }
                        CheckToken(")");
                        // Added after its arguments; the current token is still the ')', which the
                        // NextToken below consumes.
                        Owner.RPNList.add(Func);
                    }
                    else
                    {
                        Variable = Owner.FindVariable(getToken().toUpperCase());
                        if (Variable != null)
                            Owner.RPNList.add(Variable);
                        else
                        {
                            // unknown identifiers are resolved through the listener, if any
                            if(Owner.mListener != null){
                                // The listener sees the name as written. A non-null value is
                                // stored in Variables, so later parses, including another Prepare,
                                // find it without asking again.
                                Object value =  Owner.mListener.onGetVariable(getToken());

                                if (value != null) {
                                    Owner.AddVariable(new RPNUserVariable(getToken(), value));
                                    Variable = Owner.FindVariable(getToken().toUpperCase());
                                    Owner.RPNList.add(Variable);
                                }else
                                    throw new RuntimeException("Unknown ident >" + getToken() + "< in expression >" + Owner.expression + "<.");
                            }else
                                throw new RuntimeException("Unknown ident >" + getToken() + "< in expression >" + Owner.expression + "<.");
                        }
                    }
                    NextToken();
                    break;
                // These tokens end or continue an enclosing rule, so Factor leaves them unconsumed
                // and adds nothing.
                case Eof:
                case EndParentheses:
                case EndParam:
                case Mulitiply:
                case Divide:
                case Div:
                case Mod:
                case And:
                case Or:
                case Less:
                case Greater:
                case LessOrEqual:
                case GreateOrEqual:
                case NotEqual:
                case Equal:
                    break;
                // Reached by an Unknown token, which raises the unexpected-token error.
                default:
                    UnexpectedToken();
                    break;
            }
        }

    }

    /**
     * Rebuilds RPNList from expression; clearing it first allows repeated calls after expression
     * changes. Parser.Owner must be set before parsing, because every item created and every
     * function and variable lookup goes through it.
     */
    public final void Prepare()
    {
        RPNList.clear();
        RPNParser Parser = new RPNParser(expression);
        Parser.Owner = this;
        Parser.NextToken();
        Parser.Evaluate();
        // Anything left after a complete expression is an error, not ignored.
        if (Parser.getTokenType() != RPNTokenType.Eof)
            Parser.UnexpectedToken();
    }

    /**
     * Requires a prior Prepare. The last item is the root, and its GetValue pulls in the rest
     * through Position. An empty list, as from a blank expression, makes get(-1) throw
     * IndexOutOfBoundsException.
     */
    public final Object GetValue()
    {
        Position = RPNList.size() - 1;
        return RPNList.get(Position).GetValue();
    }

    /**
     * Keyed by the upper-cased name, so adding X after x replaces it.
     */
    public final void AddVariable(RPNUserVariable Variable)
    {
        Variables.put(Variable.getName().toUpperCase(), Variable);
    }

    /**
     * Exact key lookup: the caller must pass the upper-case name.
     */
    public final RPNUserVariable VariableByName(String Name)
    {
        return Variables.get(Name);
    }

    /**
     * Returns a new reference carrying only the name, or null when Variables has no entry under
     * exactly that key.
     */
    public final RPNVariable FindVariable(String Name)
    {
        RPNVariable result = null;
        if (VariableByName(Name) != null)
        {
            result = new RPNVariable(this, RPNObject.RPNObjectType.Variable);
            result.Name = Name;
        }
        return result;
    }

}
