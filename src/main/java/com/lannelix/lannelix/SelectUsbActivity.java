/*
 * Lists attached USB devices and, when one is tapped, asks the system for permission through a
 * broadcast PendingIntent. The receiver registered in onCreate handles the answer. On a grant it
 * takes interface 0, picks that interface's first bulk OUT endpoint, opens the device and stores
 * all three on LannelixUtils.currentPrintAction before calling printToUsb and closing. Any failure
 * on that path is shown in an error dialog and the activity stays open. The receiver is
 * unregistered in onDestroy.
 */
package com.lannelix.lannelix;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/*
 * lannelix
 * 
 * select from usb devices
 */
public class SelectUsbActivity extends AppCompatActivity {
	/**
	 * Named after the Bluetooth list because this activity reuses the same layout.
	 */
	private ListView listBT;
	private ArrayList list = new ArrayList();
	private UsbManager usbManager;
	public PendingIntent usbIntent;
	/**
	 * The same action string is used for the pending intent and the receiver's filter; they must
	 * match for the permission answer to arrive.
	 */
	private static final String ACTION_USB_PERMISSION = "com.lannelix.USB_PERMISSION";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_bluetooth);
		listBT = findViewById(R.id.listBT);

        listBT.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            final var device = ((ListItem)list.get(position)).device;
            // Stored before the request so the receiver can fall back to it when the broadcast
            // carries no device extra.
            LannelixUtils.currentPrintAction.selectedUsbDevice = device;
            usbManager.requestPermission(device, usbIntent);
          }
        });

		getIntent().getExtras();

	// Initialize USB manager and get list of USB devices.
		usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		// Name falls back from the product name to the system device name, then to "Unknown
		// device".
		for (var device : usbManager.getDeviceList().values()) {
			var item = new ListItem();
			var name = device.getProductName();
			if (name == null || name.equals("")) {
				name = device.getDeviceName();
			}
			if (name == null || name.equals("")) {
				name = "Unknown device";
			}
			item.name = name;
			item.device = device;
			list.add(item);
		}

	// Create USB permission intent and register its receiver.
		try {
			// From Android 12 a PendingIntent must state its mutability; FLAG_MUTABLE lets the
			// system add the device and permission-granted extras to the broadcast.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				usbIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
			}
			else {
				usbIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), 0);
			}
		}
		catch (Exception e) {
			// Fallback if the preferred creation throws: an immutable intent without a target
			// package.
			usbIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
		}
		var filter = new IntentFilter(ACTION_USB_PERMISSION);	
	    registerReceiver(usbReceiver, filter);

		var adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, list);
		listBT.setAdapter(adapter);

	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
        	// Unregistering a receiver that is not registered throws IllegalArgumentException,
        	// which is ignored here.
        	unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

	private class ListItem {
		public UsbDevice device;
		public String name;
		public String toString(){
			return name;
		}
	}

	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
	    public void onReceive(Context context, Intent intent) {
	        final var action = intent.getAction();
	        if (ACTION_USB_PERMISSION.equals(action)) {
	            // Locks on the receiver object itself.
	            synchronized (this) {
	            	try {
			            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

						if (device == null) {
							device = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
						}
						if (device == null) {
							device = LannelixUtils.currentPrintAction.selectedUsbDevice;
						}

			            String deviceName = device.getProductName();
			            if (deviceName == null || deviceName.equals("")) {
			            	deviceName = device.getDeviceName();
			            }

			            final var permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
						final var hasPermission = usbManager.hasPermission(device);
			            Log.d("LANNELIX_USB", "EXTRA_PERMISSION_GRANTED = " + permissionGranted);
			            Log.d("LANNELIX_USB", "UsbManager.hasPermission = " + hasPermission);
			            Log.d("LANNELIX_USB", "Device = " + device);
			            // Only the broadcast's granted flag decides whether to go on; the
			            // hasPermission result is just logged.
			            if (!permissionGranted) {
			                throw new RuntimeException("Permission denied for device " + deviceName);
			            }

				    // Set USB interface.
						LannelixUtils.currentPrintAction.usbInterface = device.getInterface(0); //assume interface 0

				    // Find USB BULK OUT endpoint.
						LannelixUtils.currentPrintAction.usbEndPoint = null;
						// The first endpoint that is both bulk and host-to-device is used; other
						// endpoints are ignored.
						for (int i = 0; i < LannelixUtils.currentPrintAction.usbInterface.getEndpointCount(); i++) {
							final UsbEndpoint endPoint = LannelixUtils.currentPrintAction.usbInterface.getEndpoint(i);
							if ((endPoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) && (endPoint.getDirection() == UsbConstants.USB_DIR_OUT)) {
								LannelixUtils.currentPrintAction.usbEndPoint = endPoint;
								break;
							}
						}
						if (LannelixUtils.currentPrintAction.usbEndPoint == null) {
							throw new RuntimeException("USB BULK OUT endpoint not found");
						}

				    // Connect to USB.
						LannelixUtils.currentPrintAction.usbConnection = usbManager.openDevice(device);
						Log.d("LANNELIX_USB", "openDevice = " +  LannelixUtils.currentPrintAction.usbConnection);

	                    // Interface, endpoint and connection are all set on currentPrintAction
	                    // above before this call.
	                    LannelixUtils.currentPrintAction.printToUsb();
						// Reached only on success; any exception skips finish and shows the dialog
						// instead.
						finish(); //close the activity
	                }
	                catch (Exception e) {
	                	reportError(e.getLocalizedMessage());
	                }
	            }
	        } 
	    }
	};

    /**
     * Shows the message in an alert whose OK button only closes it.
     */
    public void reportError(String errorMessage) {
			var builder = new AlertDialog.Builder(this);
			builder.setTitle("Error");
			builder.setMessage(errorMessage);
			builder.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {						
					}
			});
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.show();
	}

}
