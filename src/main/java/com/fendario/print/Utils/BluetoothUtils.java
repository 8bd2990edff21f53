/*
 * Wraps the default BluetoothAdapter for one Activity: it checks or switches on Bluetooth, and
 * runs device discovery whose system broadcasts are passed to a DiscoveryListener. startDiscovery
 * registers its receiver before starting the scan, so the started broadcast can be caught. The
 * receiver removes itself when the finished broadcast arrives.
 */
package com.fendario.print.Utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 蓝牙开关与设备搜索
 */
public class BluetoothUtils {

	private final Activity activity;
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	public interface DiscoveryListener {
		void onStart();

		void onDiscovery(BluetoothDevice device);

		void onFinish();
	}

	public BluetoothUtils(Activity activity) {
		this.activity = activity;
	}

	public boolean isEnable() {
		// False when the device has no Bluetooth adapter.
		return adapter != null && adapter.isEnabled();
	}

	/** 打开蓝牙, 无法打开时返回 false */
	public boolean openBluetooth() {
		return adapter != null && adapter.enable();
	}

	/** 开始搜索, 经由系统广播回调 listener, 搜索结束后注销 */
	public void startDiscovery(final DiscoveryListener listener) {
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Each call registers a new receiver, so while two discoveries overlap, both receivers see
		// every broadcast.
		activity.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
					listener.onStart();
				} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					listener.onDiscovery(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
					// The receiver is unregistered before onFinish, so a listener that starts
					// another discovery there does not get each event twice.
					activity.unregisterReceiver(this);
					listener.onFinish();
				}
			}
		}, filter);
		adapter.startDiscovery();
	}
}
