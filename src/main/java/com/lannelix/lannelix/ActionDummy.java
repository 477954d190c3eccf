/*
 * Provides a no-op step: execute returns FLOW_NEXT without choosing a target. The remaining
 * methods return empty strings, null or false, or do nothing, so the step holds no state.
 */
package com.lannelix.lannelix;

import org.json.JSONObject;

public class ActionDummy implements Action
{
    private MainActivity parent;

    public String name;
    public AppPanel appPanel;
    public ActionScreen screen;

    public ActionDummy(MainActivity parent)
    {
        this.parent = parent;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getValue(String fieldName, Action caller)
    {
        return "";
    }

    public ActionScreen getScreen()
    {
        return screen;
    }

    /**
     * Unlike the jumping actions, it never calls goToAction and leaves the next step to the
     * runner.
     */
    public int execute(Runner runner)
    {
        return FLOW_NEXT;
    }

    public MemoryDataset getDataset() {return null;}

    public void addCallStack(JSONObject json)
    {
        // add nothing
    }

    //region Empty Methods

    public boolean isMultiSearch() {return false;}
    public boolean isControl() {return false;}
    @Override public void setValue(String fieldName, String value) {}
    @Override public void notify(int code, String parameter) {}
    @Override public String validate() {return "";}
    public void translate(MemoryDataset dataset, int translationField) {}

    //endregion Empty Methods

}
