package com.lannelix.lannelix;

import android.graphics.Point;
import android.widget.RelativeLayout;

import java.util.List;

import org.json.JSONObject;

/**
 * A screen of the app: the views of its actions live in it, and the runner shows it when the flow
 * reaches one of its actions.
 */
public class ActionScreen extends RelativeLayout implements Action {
    public static final int SCREEN_NORMAL = 0;
    public static final int SCREEN_CODE = 1;
    public static final int SCREEN_POPUP = 2;
    public static final int SCREEN_DROPDOWN = 3;
    public static final int SCREEN_FRAME = 4;

    private MainActivity parent;

    public String name;
    public AppPanel appPanel;
    public int screenType = SCREEN_NORMAL;
    public boolean formScreen = false;
    public String returnTo = "";

    public ActionScreen(MainActivity parent) {
        super(parent);
        this.parent = parent;
        setVisibility(GONE);
    }

    public void init(List<String> properties) {
        screenType = LannelixUtils.asInteger("$0400", properties);
        formScreen = LannelixUtils.asBoolean("$0401", properties);
        // -1 is white here, not "no colour"
        if (!LannelixUtils.asString(MainActivity.PROP_BACKGROUND, properties).equals(""))
            setBackgroundColor(LannelixUtils.asColor(MainActivity.PROP_BACKGROUND, properties));
        // popups, drop-downs and frames take their place and size from the design
        if (screenType == SCREEN_NORMAL || screenType == SCREEN_CODE)
            setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        else
            setLayoutParams(parent.getLayoutParams(properties));
    }

    /**
     * Places a drop-down screen at a point given in screen coordinates.
     */
    public void setPosition(Point point) {
        int[] location = new int[2];
        appPanel.getLocationOnScreen(location);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.setMargins(point.x - location[0], point.y - location[1], 0, 0);
        setLayoutParams(params);
    }

    /**
     * Shows this screen in place of the one of its kind shown before and tells the triggers.
     */
    public void jumpToScreen() {
        appPanel.changingScreen = true;
        try {
            parent.hideKeyboard();
            if (screenType == SCREEN_DROPDOWN) {
                LannelixUtils.closeAutoComplete();
                LannelixUtils.autoCompleteScreen = this;
            } else if (screenType == SCREEN_FRAME) {
                if (appPanel.activeFrameScreen != null)
                    appPanel.activeFrameScreen.setVisibility(GONE);
                appPanel.activeFrameScreen = this;
            } else {
                LannelixUtils.closeAutoComplete();
                if (screenType == SCREEN_POPUP) {
                    // a popup shown again hides the popups above it
                    if (LannelixUtils.popupScreens.contains(this))
                        LannelixUtils.hidePopups(this);
                    else {
                        LannelixUtils.hidePopups(appPanel.activeScreen);
                        LannelixUtils.popupScreens.add(this);
                    }
                } else {
                    LannelixUtils.hidePopups(null);
                    for (Action action : appPanel.actions)
                        if (action instanceof ActionScreen && action != this && ((ActionScreen) action).screenType == SCREEN_NORMAL)
                            ((ActionScreen) action).setVisibility(GONE);
                    // the frame shown in the screen before goes with it
                    if (appPanel.activeFrameScreen != null)
                        appPanel.activeFrameScreen.setVisibility(GONE);
                    appPanel.activeFrameScreen = null;
                }
                appPanel.activeScreen = this;
            }
            setVisibility(VISIBLE);
            bringToFront();
            for (Trigger trigger : appPanel.triggers)
                trigger.notify(NOTIFY_CHANGE_SCREEN);
        } finally {
            appPanel.changingScreen = false;
        }
    }

    /**
     * A flow that runs into the next screen shows it; a background flow ends there.
     */
    public int execute(Runner runner) {
        if (runner.background)
            return FLOW_STOP;
        if (screenType != SCREEN_CODE && this != appPanel.activeScreen && this != appPanel.activeFrameScreen)
            jumpToScreen();
        return FLOW_NEXT;
    }

    public String getName() {
        return name;
    }

    public ActionScreen getScreen() {
        return this;
    }

    public void notify(int code, String parameter) {
        if (code == NOTIFY_HIDE)
            setVisibility(GONE);
    }

    public MemoryDataset getDataset() {return null;}
    public void addCallStack(JSONObject json) {}

    //region Empty Methods

    @Override public void setValue(String fieldName, String value) {}
    @Override public boolean isControl() {return false;}
    @Override public boolean isMultiSearch() {return false;}
    @Override public String validate() {return "";}
    @Override public String getValue(String fieldName, Action caller) {return "";}
    @Override public void translate(MemoryDataset dataset, int translationField) {}

    //endregion Empty Methods
}
