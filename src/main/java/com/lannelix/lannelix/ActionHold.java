/*
 * Ends the current run of the flow: execute returns FLOW_STOP without choosing another action. For
 * a foreground runner it first hides the working dialog and the keyboard. A background runner
 * skips these interface calls and only stops.
 */
package com.lannelix.lannelix;

import org.json.JSONObject;

public class ActionHold implements Action
{
    private MainActivity parent;

    public String name;
    public AppPanel appPanel;
    public ActionScreen screen;

    public ActionHold(MainActivity parent)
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

    public int execute(Runner runner)
    {
        if (!runner.background)
        {
            parent.hideWorkingDialog();
            parent.hideKeyboard();
        }
        return FLOW_STOP;
    }

    public MemoryDataset getDataset() {return null;}

    public void addCallStack(JSONObject json)
    {
    }

    //region Empty Methods

    @Override public boolean isControl() {return false;}
    @Override public boolean isMultiSearch() {return false;}
    @Override public void setValue(String fieldName, String value) {}
    @Override public void notify(int code, String parameter) {}
    @Override public String validate() {return "";}
    @Override public String getValue(String fieldName, Action caller) {return "";}
    @Override public void translate(MemoryDataset dataset, int translationField) {}

    //endregion Empty Methods

}
