/*
 * Feeds advertisements from the older startLeScan API into the shared ScanCallback, unchanged. The
 * LeScanCallback is one final instance because stopLeScan identifies the scan to end by the
 * callback that started it; a new instance would leave the scan running.
 */
package com.welbefen.opendoor.scan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

/**
 * Scans with BluetoothAdapter.startLeScan, API 18 to 20.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class LegacyScanner extends ScanBase {
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The system's RSSI and raw advertisement bytes are forwarded as they come, with no
            // filtering.
            callback.onDeviceFound(device, rssi, scanRecord);
        }
    };

    public LegacyScanner(ScanCallback callback, BluetoothAdapter bluetoothAdapter) {
        super(callback, bluetoothAdapter);
    }

    @Override
    public void startScan() {
        bluetoothAdapter.startLeScan(leScanCallback);
    }

    @Override
    public void stopScan() {
        bluetoothAdapter.stopLeScan(leScanCallback);
    }
}
