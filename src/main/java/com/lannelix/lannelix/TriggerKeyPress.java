/*
 * Trigger that maps configured keys to actions. init parses the key list into KeyItem entries.
 * checkKey takes an Android key code and finds the first entry whose stored code translates to it
 * through getKeyCode; it then moves the active panel's runner to that entry's action and runs the
 * panel. The public active flag is raised by activate, lowered by deactivate, and lowered on a
 * screen change when autoDeactivate is set. checkKey does not test the flag itself.
 */
package com.lannelix.lannelix;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

public class TriggerKeyPress implements Trigger {
    private MainActivity parent;
    /**
     * Entries are kept in configuration order, which decides which one wins when two entries
     * translate to the same key.
     */
    private List<KeyItem> keys=new ArrayList<>();
    private boolean autoDeactivate;

    public String name;
    public boolean active=false;

    public TriggerKeyPress(MainActivity parent) {
        this.parent=parent;
    }

    public void init(List<String> properties) {
        autoDeactivate=LannelixUtils.asBoolean("$0215",properties);
        // getList2 turns the "$0002" property into a list using ";", and the list is read in
        // groups of four fields.
        List<String> keyFields=LannelixUtils.getList2(LannelixUtils.asString("$0002",properties),";");
        int i=0;
        // Integer division drops an incomplete trailing group; for example, 9 fields give 2
        // entries and the last field is ignored.
        int count=keyFields.size()/4;
        while (i<count) {
            KeyItem item=new KeyItem();
            // The first field of each group is skipped. For a group [x, Up, next, 38], the entry
            // gets the name "Up", the action "next" and the code 38.
            item.keyName=keyFields.get((i*4)+1);
            item.gotoAction=keyFields.get((i*4)+2);
            // A non-numeric code field throws NumberFormatException out of init, leaving the
            // entries parsed so far in keys.
            item.keyCode=Integer.parseInt(keyFields.get((i*4)+3));
            keys.add(item);
            i=i+1;
        }
    }

    /**
     * Returns true when a key was handled. Returns false when no entry matches, including when
     * keys is empty.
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
        // Returns 2.
        return 2;
    }

    @Override
    public void deactivate() {
        active=false;
    }

    @Override
    public void notify(int code) {
        // Only NOTIFY_CHANGE_SCREEN has an effect, and only when autoDeactivate is set; other
        // codes are ignored.
        if (code==Action.NOTIFY_CHANGE_SCREEN && autoDeactivate) active=false;
    }

    /**
     * Translates a stored code to an Android KeyEvent code. 48–57 become digits 0–9, 65–90 become
     * letters A–Z and 112–123 become F1–F12, and the commented cases map to the arrows, Esc,
     * Enter, Space, Backspace and Tab. For example, 38 becomes KEYCODE_DPAD_UP. Any other value
     * returns -1, which no Android key code equals, so that entry never fires.
     */
    private int getKeyCode(int keyCode) {
        switch (keyCode) {
            case 38: return KeyEvent.KEYCODE_DPAD_UP; //KEY UP
            case 40: return KeyEvent.KEYCODE_DPAD_DOWN; //KEY DOWN
            case 37: return KeyEvent.KEYCODE_DPAD_LEFT; //KEY LEFT
            case 39: return KeyEvent.KEYCODE_DPAD_RIGHT; //KEY RIGHT
            case 27: return KeyEvent.KEYCODE_ESCAPE; //ESC
            case 13: return KeyEvent.KEYCODE_ENTER;
            case 32: return KeyEvent.KEYCODE_SPACE; //SPACE
            case 8 : return KeyEvent.KEYCODE_DEL; //BACKSPACE
            case 9 : return KeyEvent.KEYCODE_TAB; //TAB
            case 48: return KeyEvent.KEYCODE_0;
            case 49: return KeyEvent.KEYCODE_1;
            case 50: return KeyEvent.KEYCODE_2;
            case 51: return KeyEvent.KEYCODE_3;
            case 52: return KeyEvent.KEYCODE_4;
            case 53: return KeyEvent.KEYCODE_5;
            case 54: return KeyEvent.KEYCODE_6;
            case 55: return KeyEvent.KEYCODE_7;
            case 56: return KeyEvent.KEYCODE_8;
            case 57: return KeyEvent.KEYCODE_9;
            case 65: return KeyEvent.KEYCODE_A;
            case 66: return KeyEvent.KEYCODE_B;
            case 67: return KeyEvent.KEYCODE_C;
            case 68: return KeyEvent.KEYCODE_D;
            case 69: return KeyEvent.KEYCODE_E;
            case 70: return KeyEvent.KEYCODE_F;
            case 71: return KeyEvent.KEYCODE_G;
            case 72: return KeyEvent.KEYCODE_H;
            case 73: return KeyEvent.KEYCODE_I;
            case 74: return KeyEvent.KEYCODE_J;
            case 75: return KeyEvent.KEYCODE_K;
            case 76: return KeyEvent.KEYCODE_L;
            case 77: return KeyEvent.KEYCODE_M;
            case 78: return KeyEvent.KEYCODE_N;
            case 79: return KeyEvent.KEYCODE_O;
            case 80: return KeyEvent.KEYCODE_P;
            case 81: return KeyEvent.KEYCODE_Q;
            case 82: return KeyEvent.KEYCODE_R;
            case 83: return KeyEvent.KEYCODE_S;
            case 84: return KeyEvent.KEYCODE_T;
            case 85: return KeyEvent.KEYCODE_U;
            case 86: return KeyEvent.KEYCODE_V;
            case 87: return KeyEvent.KEYCODE_W;
            case 88: return KeyEvent.KEYCODE_X;
            case 89: return KeyEvent.KEYCODE_Y;
            case 90: return KeyEvent.KEYCODE_Z;
            case 112: return KeyEvent.KEYCODE_F1; //F1
            case 113: return KeyEvent.KEYCODE_F2;
            case 114: return KeyEvent.KEYCODE_F3;
            case 115: return KeyEvent.KEYCODE_F4;
            case 116: return KeyEvent.KEYCODE_F5;
            case 117: return KeyEvent.KEYCODE_F6;
            case 118: return KeyEvent.KEYCODE_F7;
            case 119: return KeyEvent.KEYCODE_F8;
            case 120: return KeyEvent.KEYCODE_F9;
            case 121: return KeyEvent.KEYCODE_F10;
            case 122: return KeyEvent.KEYCODE_F11;
            case 123: return KeyEvent.KEYCODE_F12;   //F12
        }
        return -1;
    }

    /**
     * One configured key: its name, the action to jump to, and its code before translation.
     */
    private class KeyItem {
        public String keyName;
        public String gotoAction;
        public int keyCode;
    }
}
