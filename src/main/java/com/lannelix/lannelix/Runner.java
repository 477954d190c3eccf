/*
 * Tracks the index of the current action in an AppPanel's action list. goToNextAction only
 * advances the index. goToAction looks up an id, and in background mode it moves the pointer only
 * when the id is found. In foreground mode an unknown id is reported and replaced by index 0, and
 * the target's screen is shown unless it is a code screen.
 */
package com.lannelix.lannelix;

public class Runner {
    public boolean background = false;
    public int actionPointer = 0;
    public boolean running = false;
    public AppPanel appPanel;

    public Runner (AppPanel pAppPanel, boolean pBackground){
        appPanel = pAppPanel;
        background = pBackground;
        actionPointer = 0;
    }

    public void goToNextAction(){
        actionPointer++;
    }

    public void goToAction(String pActionId){
        int i;
        // DropDownInput is a special id that resolves to the action named by the current drop-down
        // editor, after which the auto-complete is closed.
        if (pActionId.equals("DropDownInput")){
            i = appPanel.findActionIndex(LannelixUtils.dropDownEditor.getName());
            LannelixUtils.closeAutoComplete();
        }
        else
            i = appPanel.findActionIndex(pActionId);
        // Background runners never change screens or report errors, so an unknown id leaves the
        // pointer where it was.
        if (background){
            if (i != -1) {
                actionPointer = i;
            }
            return;
        }
        // unknown action: report it and fall back to the first action
        if (i == -1){
            i = 0;
            appPanel.parent.reportError("Can not go to action " + pActionId, "");
        }
        if (i != -1){
            ActionScreen screen = appPanel.actions.get(i).getScreen();
            if (screen.screenType != ActionScreen.SCREEN_CODE) {
                // going to a screen under an open drop-down screen closes it
                if (screen.screenType != ActionScreen.SCREEN_DROPDOWN)
                    LannelixUtils.closeAutoComplete();
                if (screen.screenType == ActionScreen.SCREEN_FRAME){
                    // Frame screens are compared with activeFrameScreen and other screens with
                    // activeScreen, so targeting the screen already shown does not jump to it
                    // again.
                    if (screen != appPanel.activeFrameScreen) {
                        screen.jumpToScreen();
                    }
                }
                else {
                    if (screen != appPanel.activeScreen) {
                        screen.jumpToScreen();
                        if (LannelixUtils.rfid != null) {
                            // After switching to a different non-frame screen, the RFID callback
                            // is cleared.
                            LannelixUtils.rfid.setIntf(null);
                        }
                    }
                }
            }
            // For code screens only the pointer changes.
            actionPointer = i;
        }
    }
}
