/*
 * Redirects the runner to another action by name, in one of three ways. A function call records
 * this action as the target screen's return point; a return jumps back to that point and steps
 * past it; a plain jump may read its target name from another action's value. With the loop flag
 * set, a target that is an ActionSearch gets loopNext set before the jump.
 */
package com.lannelix.lannelix;

import java.util.List;

import org.json.JSONObject;

import static com.lannelix.lannelix.LannelixUtils.*;

public class ActionGoTo implements Action
{
    private MainActivity parent;

    public String name;

    private String gotoAction;
    private boolean goToActionValue;
    private boolean loop;
    private boolean functionCall;

    public AppPanel appPanel;
    public ActionScreen screen;

    public ActionGoTo(MainActivity parent)
    {
        this.parent = parent;
    }

    public String getName()
    {
        return name;
    }

    public ActionScreen getScreen()
    {
        return screen;
    }

    public void init(List<String> commandParams)
    {
        // The target name is read by its position, as the third list entry, rather than by key, so
        // the list needs at least three entries.
        gotoAction = commandParams.get(2);
        goToActionValue = asBoolean("$0162", commandParams);
        loop = asBoolean("$0214", commandParams);
        functionCall = asBoolean("$0298", commandParams);
    }

    public int execute(Runner runner)
    {
        if (functionCall)
        {
            // The target is cast to ActionScreen, so a function call must name a screen action;
            // that screen's returnTo then holds this action's name.
            Action targetAction = appPanel.findAction(gotoAction);
            ((ActionScreen)targetAction).returnTo = getName();
            runner.goToAction(gotoAction);
            return FLOW_CONTINUE;
        }
        // The literal name "Function call" marks a return. The runner jumps to the caller stored
        // in this screen's returnTo, then goToNextAction moves past that caller so execution
        // resumes after the call.
        if (gotoAction.equals("Function call"))
        {
            runner.goToAction(getScreen().returnTo);
            runner.goToNextAction();
            return FLOW_CONTINUE;
        }
        Action gotoActionObj;
        if (loop)
        {
            if (goToActionValue)
            {
                gotoActionObj = appPanel.findAction(appPanel.getActionValue(gotoAction));
            }
            else
            {
                gotoActionObj = appPanel.findAction(gotoAction);
            }
            // The loop flag only has an effect when the resolved target is an ActionSearch.
            if (gotoActionObj != null && gotoActionObj instanceof ActionSearch)
            {
                ((ActionSearch)gotoActionObj).loopNext = true;
            }
        }
        // The jump resolves the target the same way as the loop lookup, either directly or through
        // another action's value.
        if (goToActionValue)
        {
            runner.goToAction(appPanel.getActionValue(gotoAction));
        } else
        {
            runner.goToAction(gotoAction);
        }
        return FLOW_CONTINUE;
    }

    public MemoryDataset getDataset() {return null;}
    public void addCallStack(JSONObject json) {}

    //region Empty Methods

    @Override public void setValue(String fieldName, String value) {}
    @Override public boolean isControl() {return false;}
    @Override public void notify(int code, String parameter) {}
    @Override public boolean isMultiSearch() {return false;}
    @Override public String validate() {return "";}
    @Override public String getValue(String fieldName, Action caller) {return "";}
    @Override public void translate(MemoryDataset dataset, int translationField) {}

    //endregion Empty Methods

}
