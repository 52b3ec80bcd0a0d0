/*
 * Unpacks each API 21 ScanResult into device, RSSI and raw record bytes and passes them to
 * ScanCallback. While the adapter has no scanner, both start and stop do nothing, without an
 * error. The same leScanCallback instance must reach stopScan, because the platform finds the scan
 * to stop by its callback.
 */
package com.welbefen.opendoor.scan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.os.Build;

/**
 * Scans with the adapter's BluetoothLeScanner, API 21 and up.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopScanner extends ScanBase {
    private final android.bluetooth.le.ScanCallback leScanCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // getBytes gives the whole advertisement, the same raw form LegacyScanner passes on,
            // so the callback parses both alike.
            callback.onDeviceFound(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
        }
    };

    public LollipopScanner(ScanCallback callback, BluetoothAdapter bluetoothAdapter) {
        super(callback, bluetoothAdapter);
    }

    @Override
    public void startScan() {
        // The adapter gives no scanner while Bluetooth is off.
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.startScan(leScanCallback);
        }
    }

    @Override
    public void stopScan() {
        // The scanner is fetched again instead of being kept from startScan, so a stop after
        // Bluetooth was switched off does nothing.
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(leScanCallback);
        }
    }
}
