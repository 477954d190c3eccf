/*
 * Implements a branching step for the runner: init reads the step's settings once from the command
 * parameter list, and execute later uses them to pick the next action. In if mode the outcome
 * comes either from a boolean expression evaluated by the AppPanel or from comparing two values.
 * Each value is taken from another action or from a fixed string, and the comparison uses a
 * numeric or a text operator; the runner then jumps to the true or false target. In switch mode
 * another action's value is matched against a semicolon-separated case list. compareResult keeps
 * the last outcome for addCallStack, and an error either stops the flow or jumps to an error
 * target.
 */
package com.lannelix.lannelix;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static com.lannelix.lannelix.LannelixUtils.*;

public class ActionCompare implements Action
{
    private MainActivity parent;

    private boolean useActionValue1;
    private boolean useActionValue2;

    private String actionValue1;
    private String actionValue2;

    private String staticValue1;
    private String staticValue2;

    private boolean compareText;
    private String textOperator;
    private boolean compareNumeric;
    private String numericOperator;

    /**
     * When this is not empty, execute evaluates it instead of comparing the two values, so the
     * empty default selects the comparison path.
     */
    private String expression="";   // expression to evaluate

    /**
     * Holds the last outcome: "true" or "false" in if mode, or the looked-up action value in
     * switch mode. It stays empty until execute first runs.
     */
    private String compareResult = "";

    public String name;
    public AppPanel appPanel;
    public ActionScreen screen;
    private String goToTrue;
    private String goToFalse;
    private String cases;
    /**
     * Holds COMPARE_IF or COMPARE_SWITCH; init and execute send any value other than COMPARE_IF
     * down the switch path.
     */
    private int compareType;
    private boolean ignoreError;
    private boolean stopOnError;
    private String goToError;

    public static final int COMPARE_IF = 0;
    public static final int COMPARE_SWITCH = 1;

    public ActionCompare(MainActivity parent)
    {
        this.parent = parent;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public ActionScreen getScreen()
    {
        return screen;
    }

    public void init(List<String> commandParams)
    {
        compareType = asInteger("$0267", commandParams, 0);
        if (compareType == COMPARE_IF)
        {
            // There are three exclusive setups: an expression only, an expression plus the second
            // value's source, or both values' sources. Each value stores only the source its use
            // flag names, so the other field stays null.
            if (asBoolean("$0167", commandParams))
            {
                expression = asString("$0168", commandParams);
            }
            else if (asBoolean("$0268", commandParams))
            {
                expression = asString("$0168", commandParams);
                useActionValue2 = asBoolean("$0052", commandParams);
                actionValue2 = asString("$0054", commandParams);
                staticValue2 = asString("$0053", commandParams);
            }
            else
            {
                useActionValue1 = asBoolean("$0045", commandParams);
                useActionValue2 = asBoolean("$0052", commandParams);
                if (useActionValue1)
                {
                    actionValue1 = asString("$0047", commandParams);
                }
                else
                {
                    staticValue1 = asString("$0046", commandParams);
                }
                if (useActionValue2)
                {
                    actionValue2 = asString("$0054", commandParams);
                }
                else
                {
                    staticValue2 = asString("$0053", commandParams);
                }
            }
            // Jump targets and operator settings are read in every if-mode setup, even when an
            // expression will decide the outcome.
            goToTrue = asString("$0055", commandParams);
            goToFalse = asString("$0056", commandParams);
            compareNumeric = asBoolean("$0048", commandParams);
            compareText = asBoolean("$0050", commandParams);
            // execute checks the numeric operator first and consults the text operator only when
            // compareNumeric is false.
            if (compareNumeric)
            {
                numericOperator = asString("$0049", commandParams);
            }
            if (compareText)
            {
                textOperator = asString("$0051", commandParams);
            }
        }
        else
        {
            // Switch mode needs only the value source, the case list and a default target; the
            // default target reuses the false target.
            actionValue1 = asString("$0047", commandParams);
            cases = asString("$0266", commandParams);
            goToFalse = asString("$0056", commandParams);
        }
        // These error settings apply to both modes.
        ignoreError = asBoolean("$0217", commandParams);
        stopOnError = asBoolean("$0253", commandParams, true);
        goToError = asString("$0241", commandParams);
    }

    public MemoryDataset getDataset()
    {
        return null;
    }

    /**
     * Reports the last outcome under "result", which is empty if execute has not run yet.
     */
    public void addCallStack(JSONObject json) throws JSONException
    {
        json.put("result", compareResult);
    }

    /**
     * Points the runner at the chosen action with goToAction and returns FLOW_CONTINUE. Any
     * exception from a lookup, a parse or an unknown operator is caught below.
     */
    public int execute(Runner runner)
    {
        try
        {
            if (compareType == COMPARE_IF)
            {
                boolean success;
                // A non-empty expression takes priority over the value comparison. A result that
                // is not a Boolean throws, which sends control to the error handling.
                if (!expression.equals(""))
                {
                    Object resultObject = appPanel.CalcExpression(expression);
                    if (resultObject instanceof Boolean)
                    {
                        success = (Boolean)resultObject;
                    }
                    else
                    {
                        throw new RuntimeException("Expression does not return bool.");
                    }
                }
                else
                {
                    String value1;
                    if (useActionValue1)
                    {
                        value1 = appPanel.getActionValue(actionValue1);
                    }
                    else
                    {
                        value1 = staticValue1;
                    }
                    String value2;
                    if (useActionValue2)
                    {
                        value2 = appPanel.getActionValue(actionValue2);
                    }
                    else
                    {
                        value2 = staticValue2;
                    }
                    // success starts true, and each operator branch clears it only when its
                    // condition fails. Example: numeric ">=" where strToNum yields 5 and 7 tests 5
                    // >= 7, which is false, so the false target is chosen.
                    success = true;
                    if (compareNumeric)
                    {
                        if (numericOperator.equals("="))
                        {
                            if (strToNum(value1) != strToNum(value2)) success = false;
                        }
                        else if (numericOperator.equals(">"))
                        {
                            if (!(strToNum(value1) > strToNum(value2))) success = false;
                        }
                        else if (numericOperator.equals("<"))
                        {
                            if (!(strToNum(value1) < strToNum(value2))) success = false;
                        }
                        else if (numericOperator.equals("<>"))
                        {
                            if (strToNum(value1) == strToNum(value2)) success = false;
                        }
                        else if (numericOperator.equals(">="))
                        {
                            if (!(strToNum(value1) >= strToNum(value2))) success = false;
                        }
                        else if (numericOperator.equals("<="))
                        {
                            if (!(strToNum(value1) <= strToNum(value2))) success = false;
                        }
                        else
                        {
                            throw new RuntimeException("Unknown numeric operator " + numericOperator);
                        }
                    }
                    else
                    {
                        // The operators "=" and "!=" compare the two strings exactly. The (size)
                        // operators compare value1's length with value2 read as a number.
                        if (textOperator.equals("="))
                        {
                            if (!value1.equals(value2))
                            {
                                success = false;
                            }
                        }
                        else if (textOperator.equals("!="))
                        {
                            if (value1.equals(value2))
                            {
                                success = false;
                            }
                        }
                        else if (textOperator.startsWith("=") && textOperator.contains("(size)"))
                        {
                            if (value1.length() != strToNum(value2))
                            {
                                success = false;
                            }
                        }
                        else if (textOperator.startsWith("<>") && textOperator.contains("(size)"))
                        {
                            if (value1.length() == strToNum(value2))
                            {
                                success = false;
                            }
                        }
                        else if (textOperator.startsWith(">=") && textOperator.contains("(size)"))
                        {
                            // Example: ">= (size)" with value1 "abcd" and value2 yielding 3 tests
                            // 4 >= 3, so success stays true.
                            if (!(value1.length() >= strToNum(value2)))
                            {
                                success = false;
                            }
                        }
                        else if (textOperator.startsWith("<=") && textOperator.contains("(size)"))
                        {
                            if (!(value1.length() <= strToNum(value2)))
                            {
                                success = false;
                            }
                        }
                        else if (textOperator.startsWith(">") && textOperator.contains("(size)"))
                        {
                            if (!(value1.length() > strToNum(value2)))
                            {
                                success = false;
                            }
                        }
                        else if (textOperator.startsWith("<") && textOperator.contains("(size)"))
                        {
                            if (!(value1.length() < strToNum(value2)))
                            {
                                success = false;
                            }
                        }
                        else
                        {
                            throw new RuntimeException("Unknown text operator " + textOperator);
                        }
                    }
                }
                // The outcome is stored as text before the jump so that addCallStack can report
                // it.
                if (success)
                {
                    compareResult = "true";
                    runner.goToAction(goToTrue);
                }
                else
                {
                    compareResult = "false";
                    runner.goToAction(goToFalse);
                }
            }
            else
            {
                // The looked-up value becomes compareResult and is compared with each case name in
                // list order. The first exact match wins, so a duplicate name later in the list is
                // never reached.
                compareResult = appPanel.getActionValue(actionValue1);
                boolean found = false;
                List<String> cases_list = getList(cases, ";");
                for (int i=0; i<cases_list.size(); i++)
                {
                    String case_name = extractParameterName(cases_list.get(i));
                    if (compareResult.equals(case_name))
                    {
                        runner.goToAction(extractParameterValue(cases_list.get(i)));
                        found = true;
                        break;
                    }
                }
                // When no case name matches, including when the list is empty, the runner goes to
                // goToFalse.
                if (!found)
                {
                    runner.goToAction(goToFalse);
                }
            }
            return FLOW_CONTINUE;
        }
        catch (Exception e)
        {
            // Every error is logged. The user sees a report only when the runner is in the
            // foreground and ignoreError is off.
            LannelixUtils.addError("Error in action " + getName(), e.getLocalizedMessage());
            if (!runner.background && !ignoreError)
            {
                parent.reportError("Error in action " + getName(), e.getLocalizedMessage());
            }
            // With stopOnError the flow halts. Otherwise the runner jumps to goToError and the
            // flow continues.
            if (stopOnError)
            {
                return FLOW_STOP;
            }
            else
            {
                runner.goToAction(goToError);
                return FLOW_CONTINUE;
            }
        }
    }

    //region Empty Methods

    @Override public void setValue(String key, String value) {}
    /**
     * This step keeps no values of its own, so setValue ignores its input and getValue always
     * returns an empty string.
     */
    @Override public boolean isControl() {return false;}
    @Override public boolean isMultiSearch() {return false;}
    @Override public void notify(int code, String parameter) {}
    @Override public String validate() {return "";}
    @Override public String getValue(String key, Action caller) {return "";}
    @Override public void translate(MemoryDataset dataset, int translationField) {}

    //endregion Empty Methods

}
