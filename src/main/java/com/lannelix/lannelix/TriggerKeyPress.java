package com.lannelix.lannelix;

import java.util.ArrayList;
import java.util.List;

/**
 * Trigger that maps configured keys to actions while active.
 */
public class TriggerKeyPress implements Trigger {
    private MainActivity parent;
    private List<KeyItem> keys=new ArrayList<>();
    private boolean autoDeactivate;

    public String name;
    public boolean active=false;

    public TriggerKeyPress(MainActivity parent) {
        this.parent=parent;
    }

    public void init(List<String> properties) {
        autoDeactivate=LannelixUtils.asBoolean("$0215",properties);
        List<String> keyFields=LannelixUtils.getList2(LannelixUtils.asString("$0002",properties),";");
        int i=0;
        // The list is read in groups of four and the first entry of each group is skipped; 8
        // entries give 2 keys, 7 give 1 and the rest are dropped.
        int count=keyFields.size()/4;
        while (i<count) {
            KeyItem item=new KeyItem();
            item.keyName=keyFields.get((i*4)+1);
            item.gotoAction=keyFields.get((i*4)+2);
            // A non-numeric key code throws NumberFormatException out of init.
            item.keyCode=Integer.parseInt(keyFields.get((i*4)+3));
            keys.add(item);
            i=i+1;
        }
    }

    /**
     * Runs the action of the first matching key only and returns whether a key matched.
     */
    public boolean checkKey(int keyCode) {
        int i=0;
        while (i<keys.size()) {
            if (getKeyCode(keys.get(i).keyCode)==keyCode) {
                parent.activePanel.mainRunner.goToAction(keys.get(i).gotoAction);
                parent.activePanel.run();
                return true;
            }
            i=i+1;
        }
        return false;
    }

    public String getName() { return name; }

    @Override
    public String getValue() {
        return "";
    }

    @Override
    public int activate(ActionSynce action, boolean background) {
        active=true;
        return 2;
    }

    @Override
    public void deactivate() {
        active=false;
    }

    @Override
    public void notify(int code) {
        // With autoDeactivate set, notify code 13 switches the trigger off.
        if (code==Action.NOTIFY_CHANGE_SCREEN && autoDeactivate) active=false;
    }

    /**
     * Maps the configured key codes to Android KeyEvent codes, e.g. 38 to 19 (up), 65 to 29 (A),
     * 112 to 131 (F1). Unmapped codes give -1, which no Android key code equals.
     */
    private int getKeyCode(int keyCode) {
        switch (keyCode) {
            case 38: return 19; //KEY UP
            case 40: return 20; //KEY DOWN
            case 37: return 21; //KEY LEFT
            case 39: return 22; //KEY RIGHT
            case 27: return 111; //ESC
            case 13: return 66;
            case 32: return 62; //SPACE
            case 8 : return 67; //BACKSPACE
            case 9 : return 61; //TAB
            case 48: return 7;
            case 49: return 8;
            case 50: return 9;
            case 51: return 10;
            case 52: return 11;
            case 53: return 12;
            case 54: return 13;
            case 55: return 14;
            case 56: return 15;
            case 57: return 16;
            case 65: return 29;
            case 66: return 30;
            case 67: return 31;
            case 68: return 32;
            case 69: return 33;
            case 70: return 34;
            case 71: return 35;
            case 72: return 36;
            case 73: return 37;
            case 74: return 38;
            case 75: return 39;
            case 76: return 40;
            case 77: return 41;
            case 78: return 42;
            case 79: return 43;
            case 80: return 44;
            case 81: return 45;
            case 82: return 46;
            case 83: return 47;
            case 84: return 48;
            case 85: return 49;
            case 86: return 50;
            case 87: return 51;
            case 88: return 52;
            case 89: return 53;
            case 90: return 54;
            case 112: return 131; //F1
            case 113: return 132;
            case 114: return 133;
            case 115: return 134;
            case 116: return 135;
            case 117: return 136;
            case 118: return 137;
            case 119: return 138;
            case 120: return 139;
            case 121: return 140;
            case 122: return 141;
            case 123: return 142;   //F12
        }
        return -1;
    }

    private class KeyItem {
        public String keyName;
        public String gotoAction;
        public int keyCode;
    }
}
