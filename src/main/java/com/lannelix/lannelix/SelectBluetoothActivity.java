/*
 * Lists paired Bluetooth devices that report at least one service UUID, next to a spinner of four
 * socket connection styles whose last choice is kept in shared preferences. Tapping a device saves
 * the spinner position, passes its index, the device address and first UUID to
 * LannelixUtils.currentPrintAction.printToBluetooth, and closes the activity. If Bluetooth is
 * missing or off, a toast is shown and the activity finishes before any device is listed.
 */
package com.lannelix.lannelix;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/*
 * lannelix
 * 
 * select from paired BT devices
 */
public class SelectBluetoothActivity extends AppCompatActivity {
	private ListView listBT; //bluetooth device list
	/**
	 * Holds ListItem objects; the list view shows each one through its toString name.
	 */
	private ArrayList list = new ArrayList();
	private BluetoothAdapter mBluetoothAdapter = null;
	private Spinner rfComm;
	private Set<BluetoothDevice> pairedDevices;
	/**
	 * The position in this array is what gets passed on as the connection type, so reordering it
	 * changes what stored preferences and printToBluetooth receive.
	 */
	String[] connectTypes = {"Secure socket with my UUID", "Secure socket with device UUID", "Unsecure socket with my UUID", "Unsecure socket with device UUID"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_bluetooth);

		listBT = findViewById(R.id.listBT);
		rfComm = findViewById(R.id.eRFComm);
		// The adapter wraps the same list object that is filled further down in onCreate.
		ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, list);
		listBT.setAdapter(adapter);
		ArrayAdapter connectTypeAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, connectTypes);
		rfComm.setAdapter(connectTypeAdapter);
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		int connectType = preferences.getInt("BtConnectType", 0);
		// The saved position is restored here. It must stay within the four entries in connectTypes.
		rfComm.setSelection(connectType);

		listBT.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				final String address = ((ListItem)list.get(position)).address;
				final UUID uuid = ((ListItem)list.get(position)).uuid;
				SharedPreferences.Editor editor = preferences.edit();
				// For an ArrayAdapter the selected item id equals the spinner position, so the
				// saved value is an index from 0 to 3.
				editor.putInt("BtConnectType", (int)rfComm.getSelectedItemId());
				editor.commit();
				LannelixUtils.currentPrintAction.printToBluetooth(rfComm.getSelectedItemId(), address, uuid);
				finish();
			}
		});

		getIntent().getExtras();

	// Check BT availability.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if  (mBluetoothAdapter  ==  null)  {
			Toast.makeText(this, "Bluetooth is not available." , Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		if  (!mBluetoothAdapter.isEnabled())  {
			Toast.makeText(this, "Please enable your bluetooth and re-run this program.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

	// Get paired BT devices.
		try {
			pairedDevices = mBluetoothAdapter.getBondedDevices();
			for (BluetoothDevice device : pairedDevices) {
				ListItem item = new ListItem();
				// Devices with a null or empty name are shown as "Unknown".
				if (device.getName() == null || device.getName().equals("")) {
					item.name = "Unknown";
				}else{
					item.name = device.getName();
				}
				item.address = device.getAddress();
				ParcelUuid[] uuids = device.getUuids();
				// Devices with no reported UUIDs are left out of the list, because a UUID is
				// required for the connection.
				if (uuids!=null){
					if (uuids.length>0){
						// Only the first UUID the device reports is kept.
						item.uuid = device.getUuids()[0].getUuid();
						list.add(item);
					}
				}
			}
		}catch(Exception e){
			// Any failure while reading bonded devices is shown as a toast; devices added before
			// the failure stay in the list.
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}

	}

	private class ListItem {
		public UUID uuid;
		public String address;
		public String name;
		public String toString(){
			return name;
		}
	}
}
