/*
 * Activates and deactivates named triggers on the owning panel when the action runs. init parses
 * the trigger list, and execute looks each name up through appPanel, which must be set before
 * execute. Every deactivation runs before any activation. The other Action methods return fixed
 * values or do nothing.
 */
package com.lannelix.lannelix;

import java.util.ArrayList;
import java.util.List;

public class ActionSynce implements Action
{
/*
 ActionSynce
 $0001 - Target Triggers
*/

    public String name;
    public AppPanel appPanel;
    public ActionScreen screen;

    private MainActivity parent;
    private class TriggerProps
    {
        public String name;
        public boolean activate=false;
        public boolean deactivate=false;
    }
    private List<TriggerProps> triggersProps = new ArrayList<TriggerProps>();

    public ActionSynce(MainActivity parent)
    {
        this.parent = parent;
    }
    public void init(List<String> props)
    {
        String triggers = LannelixUtils.asString("$0001",props);
        List<String> entries = LannelixUtils.getList(triggers,";");
        int i;
        // The $0001 text is split on ';' and read in groups of four: name, activate flag,
        // deactivate flag and a fourth entry that is not read. A flag is on only when it is
        // exactly "1". For "A;1;0;x;B;0;1;y" this gives A to activate and B to deactivate. A
        // trailing group of fewer than four entries is dropped by the integer division.
        int linkCount = entries.size() / 4;
        for(i=0; i<linkCount; i++)
        {
            TriggerProps link = new TriggerProps();
            int j = i*4;
            link.name = entries.get(j);
            link.activate = entries.get(j+1).equals("1");
            link.deactivate = entries.get(j+2).equals("1");
            triggersProps.add(link);
        }
    }
    public boolean isMultiSearch()
    {
        return false;
    }
    public boolean isControl()
    {
        return false;
    }
    public String validate() { return ""; }
    public void setValue(String fieldName, String value) {}
    public void notify(int eventType, String eventValue) {}
    public void translate(MemoryDataset data, int translationField) {}
    public String getValue(String fieldName, Action action) { return ""; }

    public MemoryDataset getDataset() { return null; }

    public int execute(Runner runner)
    {
        int result = FLOW_NEXT;
        int i;
        Trigger trigger;
        for(i=0; i<triggersProps.size(); i++)
        {
            trigger = appPanel.findTrigger(triggersProps.get(i).name);
            if(trigger!=null && triggersProps.get(i).deactivate)
                trigger.deactivate();
        }
        for(i=0; i<triggersProps.size(); i++)
        {
            trigger = appPanel.findTrigger(triggersProps.get(i).name);
            if(trigger!=null && triggersProps.get(i).activate)
            {
                int activateResult = trigger.activate(this,runner.background);
                // The returned flow is the last WAIT or STOP reported by an activated trigger. For
                // example, STOP from one trigger and then WAIT from a later one returns FLOW_WAIT.
                // Names that are not found are skipped.
                if(activateResult == FLOW_WAIT)
                    result = FLOW_WAIT;
                else if (activateResult == FLOW_STOP)
                    result = FLOW_STOP;
            }
        }
        return result;
    }

    public String getName()
    {
        return name;
    }

    public ActionScreen getScreen()
    {
        return screen;
    }

    public void addCallStack(org.json.JSONObject call)
    {

    }
}
