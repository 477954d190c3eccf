/*
 * Lets the user edit the app's stored settings (server address, device name, scan mode and whether
 * Enter follows a paste) and shows keyboard and USB information. onCreate loads the views from the
 * default SharedPreferences. SaveClick writes them back and closes the screen, and CancelClick
 * closes it without writing. The two scan checkboxes share the checkChange flag, so once the user
 * touches either one, exactly one of them stays ticked.
 */
package com.lannelix.lannelix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;

public class SettingsActivity extends AppCompatActivity {

    private EditText eServer;
    private EditText eName;
    private TextView lblDeviceId;
    private CheckBox cbCameraScan;
    private CheckBox cbHardwareScan;
    private CheckBox cbPasteEnter;
    /**
     * Raised while one scan checkbox unticks the other, so that the other box's listener returns
     * at once instead of reacting to the programmatic change.
     */
    private boolean checkChange=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Touching the settings panel hides the soft keyboard. The listener returns false so the
        // touch still reaches the views.
        findViewById(R.id.pSettings).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getCurrentFocus() can be null when no view has focus. The resulting exception is
                // swallowed and the keyboard is left as it is.
                try { //trying to close keyboard
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                }
                return false;
            }
        });

        getSupportActionBar().hide();

        eServer=findViewById(R.id.eServer);
        eName=findViewById(R.id.eDeviceName);
        lblDeviceId=findViewById(R.id.lblDeviceId);
        cbCameraScan=findViewById(R.id.cbCameraScan);
        cbHardwareScan=findViewById(R.id.cbHardwareScan);
        cbPasteEnter=findViewById(R.id.cbPasteEnter);

        // The stored values fill the views before the listeners below are attached, so setting the
        // initial check states runs none of the exclusivity logic.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // When no server is stored, a built-in default address is shown, and SaveClick will save
        // it.
        eServer.setText(prefs.getString("server","https://server3.appvendor.example"));
        eName.setText(prefs.getString("devicename",""));
        lblDeviceId.setText(prefs.getString("appid",""));
        // A stored scantype of 0 ticks the camera box and 1 ticks the hardware box. Any other
        // value leaves both unticked, and SaveClick then writes 0.
        int scantype=prefs.getInt("scantype",0);
        if (scantype==0) { cbCameraScan.setChecked(true); }
        else if (scantype==1) { cbHardwareScan.setChecked(true); }
        cbPasteEnter.setChecked(prefs.getBoolean("enteronpaste",false));

        // The two listeners make the boxes act like a radio pair. Ticking the camera box unticks
        // the hardware box, and because checkChange is raised, the hardware listener ignores that
        // untick. The hardware listener mirrors this.
        cbCameraScan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (checkChange) { return; }
                // Unticking is refused. setChecked(true) re-enters this listener with isChecked
                // true, which unticks the other box, and the lines below then repeat that untick
                // with no further effect.
                if (!isChecked) {
                    cbCameraScan.setChecked(true);
                }
                checkChange=true;
                cbHardwareScan.setChecked(false);
                checkChange=false;
            }
        });
        cbHardwareScan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (checkChange) { return; }
                if (!isChecked) {
                    cbHardwareScan.setChecked(true);
                }
                checkChange=true;
                cbCameraScan.setChecked(false);
                checkChange=false;
            }
        });
    }

    /**
     * Also copies the name and scan mode into LannelixUtils, so running code sees them without
     * rereading the preferences.
     */
    public void SaveClick(View v) {
        LannelixUtils.deviceName=eName.getText().toString();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("server", eServer.getText().toString());
        editor.putString("devicename",LannelixUtils.deviceName);
        // Scan mode is 1 only when the hardware box is ticked. Otherwise it is 0, even when
        // neither box is ticked.
        LannelixUtils.scanType=0;
        if (cbHardwareScan.isChecked()) { LannelixUtils.scanType=1; }
        editor.putInt("scantype",LannelixUtils.scanType);
        editor.putBoolean("enteronpaste",cbPasteEnter.isChecked());
        // commit() writes synchronously, so the values are stored before finish() closes the
        // screen.
        editor.commit();
        finish();
    }

    /**
     * Closes without saving, so any edits made in the views are discarded.
     */
    public void CancelClick(View v) {
        finish();
    }

    /**
     * Shows a dialog with the configuration's keyboard and hardKeyboardHidden values. After them
     * comes each USB device the UsbManager currently reports, with its id, name, class and
     * readable label, subclass, vendor id and product id. With no devices attached, the text ends
     * after the USB heading.
     */
    public void InfoClick(View v) {
        String info="keyboard:"+Integer.toString(getResources().getConfiguration().keyboard)+"\nhardKeyboardHidden: "+Integer.toString(getResources().getConfiguration().hardKeyboardHidden)+"\nUSB:\n";
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        UsbDevice usbDev;
        while (deviceIterator.hasNext()) {
            usbDev = deviceIterator.next();
            info += "\nDeviceID: " + usbDev.getDeviceId() + "\nDeviceName: " + usbDev.getDeviceName() + "\nDeviceClass: " + usbDev.getDeviceClass() + " - " + translateDeviceClass(usbDev.getDeviceClass()) + "\nDeviceSubClass: " + usbDev.getDeviceSubclass() + "\nVendorID: " + usbDev.getVendorId() + "\nProductID: " + usbDev.getProductId() + "\n";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Info")
                .setMessage(info)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }

    /**
     * Returns a readable label for a UsbConstants class code, or "Unknown USB class!" for any
     * value not listed.
     */
    private String translateDeviceClass(int deviceClass){
        switch(deviceClass){
            case UsbConstants.USB_CLASS_APP_SPEC:
                return "Application specific USB class";
            case UsbConstants.USB_CLASS_AUDIO:
                return "USB class for audio devices";
            case UsbConstants.USB_CLASS_CDC_DATA:
                return "USB class for CDC devices (communications device class)";
            case UsbConstants.USB_CLASS_COMM:
                return "USB class for communication devices";
            case UsbConstants.USB_CLASS_CONTENT_SEC:
                return "USB class for content security devices";
            case UsbConstants.USB_CLASS_CSCID:
                return "USB class for content smart card devices";
            case UsbConstants.USB_CLASS_HID:
                return "USB class for human interface devices (for example, mice and keyboards)";
            case UsbConstants.USB_CLASS_HUB:
                return "USB class for USB hubs";
            case UsbConstants.USB_CLASS_MASS_STORAGE:
                return "USB class for mass storage devices";
            case UsbConstants.USB_CLASS_MISC:
                return "USB class for wireless miscellaneous devices";
            case UsbConstants.USB_CLASS_PER_INTERFACE:
                return "USB class indicating that the class is determined on a per-interface basis";
            case UsbConstants.USB_CLASS_PHYSICA:
                return "USB class for physical devices";
            case UsbConstants.USB_CLASS_PRINTER:
                return "USB class for printers";
            case UsbConstants.USB_CLASS_STILL_IMAGE:
                return "USB class for still image devices (digital cameras)";
            case UsbConstants.USB_CLASS_VENDOR_SPEC:
                return "Vendor specific USB class";
            case UsbConstants.USB_CLASS_VIDEO:
                return "USB class for video devices";
            case UsbConstants.USB_CLASS_WIRELESS_CONTROLLER:
                return "USB class for wireless controller devices";
            default:
                return "Unknown USB class!";
        }
    }
}
