/*
 * Builds a one-column screen in code, with a title above a list, fills it with the bonded devices
 * and then starts a discovery scan whose ACTION_FOUND broadcasts add more rows. Rows live in two
 * parallel collections: m_devices holds the shown "name\naddress" text and m_addresses the address
 * at the same position, so a tapped position maps straight to its address. The result is
 * RESULT_CANCELED until a row is tapped. ACTION_DISCOVERY_FINISHED sets the title by whether any
 * row exists. onDestroy stops the scan and releases the receiver registered in onCreate.
 */
package com.caldavex.erezir;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the paired devices and the ones found by a scan. A tap returns RESULT_OK with the
 * device's address under EXTRA_DEVICE_ADDRESS; back returns RESULT_CANCELED.
 */
public class BTDeviceListActivity extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter m_adapter;
	private ArrayAdapter<String> m_devices;
	/**
	 * Same order as m_devices, so index i here is the address shown in row i; it is also the
	 * duplicate check, so a device that is both bonded and found by the scan gets one row.
	 */
	private ArrayList<String> m_addresses = new ArrayList<String>();
	private TextView m_title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else so that leaving by back, or by any path that never taps a row,
		// reports RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		m_title = new TextView(this);
		m_title.setTextSize(20);
		m_title.setText("מחפש מכשירים...");
		layout.addView(m_title);
		ListView list = new ListView(this);
		m_devices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(m_devices);
		list.setOnItemClickListener(m_deviceClickListener);
		layout.addView(list);
		setContentView(layout);

		m_adapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : m_adapter.getBondedDevices())
			addDevice(device);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(m_receiver, filter);

		// A scan already running is cancelled first so that startDiscovery begins a fresh one.
		if (m_adapter.isDiscovering())
			m_adapter.cancelDiscovery();
		m_adapter.startDiscovery();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the scan started in onCreate and unregisters the receiver before the activity goes
		// away.
		m_adapter.cancelDiscovery();
		unregisterReceiver(m_receiver);
	}

	private void addDevice(BluetoothDevice device) {
		String address = device.getAddress();
		// A repeated address adds no row, which keeps m_addresses and m_devices the same length.
		if (m_addresses.contains(address))
			return;
		m_addresses.add(address);
		String name = device.getName();
		// A device without a name shows an empty first line; the address is always on the second.
		m_devices.add((name != null ? name : "") + "\n" + address);
	}

	private AdapterView.OnItemClickListener m_deviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The scan is stopped before returning, because discovery slows the connection the
			// caller makes next.
			m_adapter.cancelDiscovery();
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, m_addresses.get(position));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver m_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// A broadcast without a device extra is ignored.
				if (device != null)
					addDevice(device);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				m_title.setText(m_devices.getCount() > 0 ? "בחר מכשיר" : "לא נמצאו מכשירים");
			}
		}
	};
}
