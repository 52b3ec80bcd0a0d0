/*
 * Drives a BLE door unlock. It scans for advertisers named DEVICENAME1 or DEVICENAME2, filters
 * them by the building code in their manufacturer data, connects over GATT to the strongest match,
 * and writes 18-byte code frames one at a time until the lock answers. Each step is a numbered
 * message on BleHandler, which runs on its own thread, and delayed messages act as timeouts. The
 * scanner and GattConnection report back through callback methods that mostly post further
 * messages. init must run first; scanning and unLock are started separately and meet in message 4
 * and prepareCodes, and every attempt ends in postUnlockResult.
 */
package com.welbefen.opendoor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.welbefen.opendoor.scan.LegacyScanner;
import com.welbefen.opendoor.scan.LollipopScanner;
import com.welbefen.opendoor.scan.ScanBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UnlockHelper implements ScanBase.ScanCallback, GattConnection.GattCallback {
    private static final String TAG = UnlockHelper.class.getSimpleName();
    public static String DEVICENAME1 = "Keyfobdemo";
    public static String DEVICENAME2 = "AjbBle";
    private BleHandler bleHandler;
    private HandlerThread bleThread;
    private BluetoothDevice device;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Adapter state at init; closeBluetooth turns Bluetooth off only when it was off then.
     */
    private boolean wasBluetoothEnabled;
    private ScanBase scanner;
    private GattConnection gatt;
    /**
     * Frames written in order; codeIndex points at the next one and currentCode holds it, and
     * currentCode is null once all have been acknowledged.
     */
    private List<byte[]> codeList;
    private int codeIndex;
    byte[] currentCode;
    private Activity activity;
    private UnLockCallBack unlockCallBack;
    /**
     * Building-code filter used by isBuildingMatched; an empty set accepts every device.
     */
    private HashSet<String> buildingCodes = new HashSet<String>();
    /**
     * Signal strength of the chosen device; a later hit replaces it only with a strictly higher
     * RSSI.
     */
    private int bestRssi;
    /**
     * Building code of the last accepted advertisement: four hex digits, "BB", or the MAC-derived
     * string. prepareCodes uses it to pick a code group.
     */
    private String houseCode;
    /**
     * Building suffixes cut from codes longer than 23 characters; a non-empty list tells
     * prepareCodes it still has to pick a group.
     */
    private ArrayList<String> pendingCodes = new ArrayList<String>();
    /**
     * Set when a named device was skipped for a building mismatch, so the no-device timeout
     * reports 8 instead of 5.
     */
    private boolean unmatchedFound = false;
    private HashSet<ScanResult> scannedDevices = new HashSet<ScanResult>();
    private StateReceiver stateReceiver;
    /**
     * 1 or 2 for a 5-byte advertisement with byte 4 zero, depending on whether byte 3 is zero; 3
     * for the "BB" form; 0 when there is no manufacturer data.
     */
    private int lead = 0;
    private String hostCode;
    private Handler mainHandler;
    /**
     * Frames grouped by building suffix; codes without a suffix go under the empty-string key.
     */
    private HashMap<String, ArrayList<byte[]>> codesByBuilding = new HashMap<String, ArrayList<byte[]>>();
    /**
     * Wait for the reply to the first frame, doubled on each timeout by message 7 and reset to 200
     * by message 2.
     */
    private int retryDelay = 200;

    public UnlockHelper(Activity mActivity) {
        activity = mActivity;
    }

    /**
     * Reports values from the last accepted advertisement, with lead converted to a string.
     */
    public HashMap<String, String> getLead() {
        HashMap<String, String> leadsMap = new HashMap<String, String>();
        leadsMap.put("lead", lead + "");
        leadsMap.put("housecode", houseCode);
        leadsMap.put("hostCoding", hostCode);
        return leadsMap;

    }

    /**
     * Closes the GATT link, delivers the result to the listener on the main looper, and clears
     * unlocking so unLock accepts a new attempt. Codes used here: 0, 1 and 2 from the lock's
     * reply, 3 no codes, 5 no device, 6 overall timeout, 7 link lost after every frame was sent, 8
     * only devices of other buildings found.
     */
    private void postUnlockResult(final int result) {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(() -> notifyUnlockResult(result));
        unlocking = false;
    }

    /**
     * Volatile because it is set from the caller's thread in unLock and read on the ble thread.
     */
    private volatile boolean unlocking = false;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean init() {
        if (!activity.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        bleThread = new HandlerThread("ble");
        bleThread.start();
        bleHandler = new BleHandler(bleThread.getLooper());
        BluetoothManager mBluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = mBluetoothManager.getAdapter();
        stateReceiver = new StateReceiver();
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        activity.registerReceiver(stateReceiver, intentFilter);
        scanner = getScanner(this, bluetoothAdapter);
        wasBluetoothEnabled = bluetoothAdapter.isEnabled();
        return true;
    }

    /**
     * Adds the first four characters to the filter without clearing it; a string shorter than four
     * characters throws, the exception is printed, and the scan still starts.
     */
    public void startBleScan(String houseNum) {
        try {
            String strHouseNum = houseNum.substring(0, 4);
            buildingCodes.add(strHouseNum);
        } catch (Exception e) {
            e.printStackTrace();
        }
        startBleScan();
    }

    public void startBleScan(Set<String> codes) {
        clearBuildingCodes();
        if (codes != null && !codes.isEmpty()) {
            for (String s : codes) {
                addBuildingCode(s);
            }
        }
        startBleScan();
    }

    private void clearBuildingCodes() {
        buildingCodes.clear();
    }

    private boolean addBuildingCode(String code) {
        try {
            // Codes longer than 12 characters are cut to their first four; shorter ones, such as
            // the MAC-derived form, are kept whole.
            String strHouseNum = code.length() > 12 ? code.substring(0, 4) : code;
            return buildingCodes.add(strHouseNum);
        } catch (IndexOutOfBoundsException e) {
            Logger.e(TAG, "illegal building num:" + code);
            return false;
        }
    }

    private boolean isBuildingMatched(String code) {
        // "0000" matches whatever the filter holds.
        if ("0000".equals(code)) {
            return true;
        } else {
            if (buildingCodes.isEmpty()) {
                return true;
            } else {
                return buildingCodes.contains(code);
            }
        }
    }

    /**
     * Resets the per-scan state, so a device chosen earlier is forgotten. When the adapter is off,
     * enable() is asked instead, and scanning starts from StateReceiver once STATE_ON arrives; if
     * enable() fails, the user is asked to turn Bluetooth on through the system intent on the main
     * thread.
     */
    public void startBleScan() {
        Logger.i(TAG, "building code filter: " + buildingCodes.toString());
        unmatchedFound = false;
        device = null;
        scannedDevices.clear();
        if (!bluetoothAdapter.isEnabled()) {
            if (!bluetoothAdapter.enable()) {
                Logger.e(TAG, "enable ble failure");
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
                mainHandler.post(() -> requestEnableBluetooth());
            }
        } else {
            bleHandler.sendEmptyMessage(8);
        }
    }

    public void setOnUnlockListener(UnLockCallBack listener) {
        this.unlockCallBack = listener;
    }

    /**
     * Each entry is 23 URL-safe Base64 characters, which is 138 bits and so 17 whole bytes,
     * optionally followed by a building suffix. Each frame is those 17 bytes behind a flag byte,
     * where 0x00 means more follow and 0x01 marks the last. Null entries are skipped, and the
     * grouping state is rebuilt only when at least one string is given.
     */
    private List<byte[]> parseCodes(String[] codes) {
        List<byte[]> result = new ArrayList<byte[]>();
        if (codes != null && codes.length > 0) {
            codesByBuilding.clear();
            pendingCodes.clear();
            for (String s : codes) {
                if (s == null) {
                    continue;
                }
                String suffix = "";
                if (s.length() > 23) {
                    suffix = s.substring(23);
                    pendingCodes.add(suffix);
                    s = s.substring(0, 23);
                }
                byte[] bytes = Base64.decode(s, Base64.URL_SAFE);
                byte[] codeByte = new byte[18];
                System.arraycopy(bytes, 0, codeByte, 1, 17);
                codeByte[0] = 0x00;
                // The first code seen for a building stays last, because later codes are inserted
                // at index 0. prepareCodes flags the last frame of the list it picks.
                if (codesByBuilding.containsKey(suffix)) {
                    codesByBuilding.get(suffix).add(0, codeByte);
                } else {
                    ArrayList<byte[]> codesForBuilding = new ArrayList<byte[]>();
                    codesForBuilding.add(codeByte);
                    codesByBuilding.put(suffix, codesForBuilding);
                }
                result.add(codeByte);
            }
            // The frames are shared with codesByBuilding, so the last one is flagged on a copy
            // that those lists do not hold.
            if (result.size() > 0) {
                byte[] lastCode = result.get(result.size() - 1).clone();
                lastCode[0] = 0x01;
                result.set(result.size() - 1, lastCode);
            }
        }
        return result;
    }

    /**
     * Runs on the ble thread before each connect. It fails only when no device has been chosen
     * yet, or when the chosen building has no codes. With no suffixes the list from unLock is used
     * as is; a houseCode that is null or "0000" does the same.
     */
    private synchronized boolean prepareCodes() {
        if (device == null) {
            return false;
        }
        if (pendingCodes.isEmpty()) {
            return true;
        } else if (houseCode != null && !"0000".equals(houseCode)) {
            List<byte[]> codesForBuilding = new ArrayList<byte[]>();
            if ("BB".equals(houseCode)) {
                // For the "BB" form only the first parsed frame is sent.
                codesForBuilding.add(codeList.get(0));
            } else {
                codesForBuilding = codesByBuilding.get(houseCode);
                if (codesForBuilding == null || codesForBuilding.isEmpty()) {
                    Logger.e(TAG, "开锁码与楼栋号混乱");
                    // The filter is replaced by the suffixes the codes carry and scanning
                    // restarts; the false return makes message 3 arm the 10-second no-device
                    // timeout.
                    this.buildingCodes.clear();
                    this.buildingCodes.addAll(pendingCodes);
                    device = null;
                    houseCode = null;
                    startBleScan();
                    return false;
                }
            }
            codeList = codesForBuilding;

            // Flags the last frame of the group in place. That array is also held in
            // codesByBuilding, and per the insert order in parseCodes it is the building's first
            // code.
            codeList.get(codeList.size() - 1)[0] = 0x01;
            currentCode = codeList.get(0);
            // Cleared so later reconnects in the same attempt skip the group choice and keep
            // codeList.
            pendingCodes.clear();
            return true;
        }
        return true;
    }

    /**
     * Reads the codes as a comma-separated string from private preferences; the default "," splits
     * to an empty array and ends in result 3.
     */
    public void unLock() {
        final String PRE_NAME = "SHAKEKEY";
        SharedPreferences preferences = activity.getSharedPreferences(PRE_NAME, Context.MODE_PRIVATE);
        String codesStr = preferences.getString("CODELIST", ",");
        String[] codes = codesStr.split(",");
        unLock(codes);
    }

    public void unLock(String[] codes) {
        if (unlocking) {
            return;
        }
        unLock(this.parseCodes(codes));
    }

    /**
     * Ignored while an attempt runs. If no device has been found yet, message 3 fails in
     * prepareCodes and arms the no-device timeout, which message 4 cancels once a device turns up.
     */
    public void unLock(List<byte[]> codeList) {
        if (unlocking) {
            return;
        }
        unlocking = true;
        if (codeList != null && codeList.size() > 0) {
            this.codeList = codeList;
            codeIndex = 0;
            currentCode = codeList.get(codeIndex);
            bleHandler.sendEmptyMessage(3);
        } else {
            Logger.e(TAG, "empty code");
            postUnlockResult(3);
            unlocking = false;
        }
    }

    @Override
    public void onStateChange(int state) {
        switch (state) {
            // Notifications are switched on first, and message 2 starts sending only after the
            // connection reports STATE_INIT_OK.
            case STATE_SERVICES_OK:
                // open notifications shortly after
                bleHandler.sendEmptyMessageDelayed(10, 80);
                break;
            case STATE_INIT_OK:
                Logger.i(TAG, "ble become ready");
                // Cancels the 3-second connect timeout armed by message 3.
                bleHandler.removeMessages(9);
                bleHandler.sendEmptyMessageDelayed(2, 10);
                break;
            case STATE_DISCONNECTED:
                // connection lost
                bleHandler.sendEmptyMessage(1);
                break;
        }
    }

    @Override
    public void onDataSent(byte[] sentData, int result) {
        // Any send result cancels the pending response timeout; message 0 arms a new one.
        bleHandler.removeMessages(7);
        switch (result) {
            case SENT_SUCCESS:
                // A frame counts as acknowledged only when the echoed data equals currentCode; any
                // other data resends the current frame.
                if (Arrays.equals(sentData, currentCode)) {
                    if (++codeIndex < codeList.size()) {
                        Logger.i(TAG, "data send succeed!");
                        currentCode = codeList.get(codeIndex);
                        bleHandler.sendEmptyMessage(0);
                    } else {
                        Logger.i(TAG, "data send finished!");
                        currentCode = null;
                        // Once the last frame is out, the 15-second overall timeout is dropped and
                        // the lock gets 3 seconds to answer, after which message 7 disconnects and
                        // message 1 reports 7.
                        bleHandler.removeMessages(6);
                        bleHandler.sendEmptyMessageDelayed(7, 3000);
                    }
                } else {
                    Logger.e(TAG, "--result:" + HexUtil.encodeHexStr(sentData));
                    Logger.e(TAG, "data verify failure!");
                    bleHandler.sendEmptyMessage(0);
                }
                break;
            case SENT_FAILURE:
                Logger.e(TAG, "data send failure!");
                bleHandler.sendEmptyMessageDelayed(0, 100);
                break;
            case SENT_CONGESTED:
                Logger.e(TAG, "data send congested!");
                bleHandler.sendEmptyMessageDelayed(0, 100);
                break;
            case SENT_INVALID_LENGTH:
                Logger.e(TAG, "data length invalid!");
                bleHandler.sendEmptyMessage(0);
                break;
        }
    }

    @Override
    public void onDataRev(byte[] data) {
        // Any reply cancels the response timeout. Replies shorter than 3 bytes are ignored, so the
        // timeout no longer fires for them.
        bleHandler.removeMessages(7);
        if (data != null) {
            Logger.i(TAG, "onDataRev:" + HexUtil.encodeHexStr(data));
            if (data.length < 3) {
                Logger.e(TAG, "data length invalid!");
                return;
            }
            if (gatt != null) {
                gatt.disconnect();
            }
            // Byte 2 carries the lock's result; 0, 1 and 2 pass through, and every other value is
            // reported as 0.
            switch (data[2]) {
                case 0:
                    postUnlockResult(0);
                    break;
                case 1:
                    postUnlockResult(1);
                    break;
                case 2:
                    postUnlockResult(2);
                    break;
                default:
                    postUnlockResult(0);
                    break;
            }
        }
    }

    class StateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            Logger.i(TAG, "BluetoothAdapter.STATE: " + state);
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    // Covers the path where startBleScan had to turn the adapter on first.
                    bleHandler.sendEmptyMessageDelayed(8, 200);
                    break;
            }
        }

    }

    class BleHandler extends Handler {

        /**
         * Whether a connection may still be started for the current scan
         */
        private boolean readyToConnect = true;

        public BleHandler(Looper looper) {
            super(looper);
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: // send the current code
                    if (unlocking && gatt != null) {
                        if (gatt.sendData(currentCode)) {
                            if (codeIndex == 0) {
                                // The first frame uses the growing retryDelay, later frames a
                                // fixed 2 seconds. When sendData returns false, the frame is
                                // retried after 100 ms.
                                sendEmptyMessageDelayed(7, retryDelay);
                            } else {
                                sendEmptyMessageDelayed(7, 2000);
                            }
                        } else {
                            sendEmptyMessageDelayed(0, 100);
                        }
                    }
                    break;

                case 2: // ble ready
                    retryDelay = 200;
                    sendEmptyMessage(0);
                    // Limits the whole exchange to 15 seconds from the moment the link is ready.
                    sendEmptyMessageDelayed(6, 15000);
                    break;

                case 3: // connect
                    if (prepareCodes()) {
                        // connect on a separate thread
                        new Thread() {
                            @Override
                            public void run() {
                                if (gatt == null) {
                                    gatt = new GattConnection(self());
                                } else {
                                    gatt.close();
                                }
                                gatt.connectGatt(activity, device);
                            }
                        }.start();
                        // Connect timeout, cancelled when onStateChange reports STATE_INIT_OK.
                        sendEmptyMessageDelayed(9, 3000);
                    } else {
                        sendEmptyMessageDelayed(5, 10000);
                    }
                    break;

                case 10: // open notifications
                    if (gatt != null) {
                        if (!gatt.setNotification()) {
                            Logger.e(TAG, "open notification fail!");
                            // Retries every 2 seconds until notifications are on.
                            sendEmptyMessageDelayed(10, 2000);
                        }
                    }
                    break;

                case 4: // device found
                    // Cancels the no-device timeout armed by a failed message 3 or by message 9.
                    removeMessages(5);
                    if (unlocking) {
                        if (readyToConnect) {
                            readyToConnect = false;
                            sendEmptyMessage(3);
                        }
                    }
                    break;

                case 8: // start scan
                    if (scanner != null) {
                        readyToConnect = true;
                        Logger.i(TAG, "start scan!");
                        scanner.startScan();
                    }
                    break;

                case 5: // no usable device
                    stopScan();
                    removeMessages(5);
                    // Reports 8 when only devices of other buildings were seen, otherwise 5.
                    if (unmatchedFound) {
                        postUnlockResult(8);
                        break;
                    }
                    postUnlockResult(5);
                    break;

                case 9: // connect timeout
                    removeMessages(9);
                    // Both branches restart the scan and re-arm the 10-second no-device timeout.
                    // When the adapter is off, the GATT link is also dropped, and startBleScan
                    // then tries to turn the adapter on.
                    if (!bluetoothAdapter.isEnabled()) {
                        Logger.e(TAG, "connect error!");
                        if (gatt != null) {
                            gatt.close();
                            gatt = null;
                        }
                        startBleScan();
                        sendEmptyMessageDelayed(5, 10000);
                    } else {
                        Logger.w(TAG, "connect timeout!");
                        if (scanner != null) {
                            startBleScan();
                        }
                        sendEmptyMessageDelayed(5, 10000);
                    }
                    break;

                case 6: // whole unlock timed out
                    if (gatt != null) {
                        gatt.disconnect();
                    }
                    removeMessages(6);
                    postUnlockResult(6);
                    break;

                case 7: // response timeout
                    // Only the first frame is retried in place: the wait goes 200, 400, 800, 1600
                    // ms, and at 3200 the link is dropped, so at most four sends happen before
                    // disconnecting. Dropping the link leads to message 1, which reconnects from
                    // the first frame.
                    if (codeIndex == 0) {
                        Logger.e(TAG, "ble could had'n initialized, retry!");
                        retryDelay *= 2;
                        if (retryDelay < 2000) {
                            sendEmptyMessage(0);
                            break;
                        }
                    }
                    Logger.e(TAG, "ble response time out, maybe disconnect!");
                    if (gatt != null) {
                        gatt.disconnect();
                        gatt.refreshGattCache();
                    }
                    break;

                case 1: // disconnected
                    removeMessages(7);
                    removeMessages(0);
                    if (unlocking) {
                        Logger.e(TAG, "ble disconnected when unlocking !");
                        // A null currentCode means every frame was acknowledged, so the lost link
                        // is reported as 7; otherwise the attempt restarts from frame 0 on a fresh
                        // connection.
                        if (currentCode == null) {
                            Logger.e(TAG, "data had send, do not receive result");
                            postUnlockResult(7);
                        } else {
                            codeIndex = 0;
                            currentCode = codeList.get(codeIndex);
                            sendEmptyMessage(3);
                            Logger.e(TAG, "try reconnect !");
                        }
                    }
                    break;

            }
        }
    }

    /**
     * Lets inner anonymous classes pass the outer instance as the GATT callback.
     */
    private UnlockHelper self() {
        return UnlockHelper.this;
    }

    /**
     * Resumes from the given frame through a new connect; codeList must already hold at least
     * index + 1 frames.
     */
    final void runReConnectBluetoothDeviceRunnable(int index) {
        codeIndex = index;
        currentCode = codeList.get(codeIndex);
        bleHandler.sendEmptyMessage(3);
    }

    final void requestEnableBluetooth() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivity(enableBtIntent);
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String deviceName = device.getName();
        if (null == deviceName) {
            ScanRecord record = ScanRecord.parseByte(scanRecord);
            if (record != null) {
                deviceName = record.localName;
            }
            if (deviceName == null) {
                return;
            }
        }
        if (!DEVICENAME1.equals(deviceName) && !DEVICENAME2.equals(deviceName)) {
            return;
        } else {
            ScanRecord record = ScanRecord.parseByte(scanRecord);
            scannedDevices.add(new ScanResult(device, scanRecord));
            if (record != null && record.manufacturerData != null) {
                byte[] manu = record.manufacturerData;
                if (manu.length == 5) {
                    byte priByte = manu[4];
                    // first two bytes hold the building code
                    if (priByte == 0x00) {
                        // %02X prints a byte as two unsigned uppercase digits, so 0x12, 0xAB gives
                        // "12AB"; compare the lowercase form ScanResult builds.
                        String strHouseNum = String.format("%02X%02X", manu[0], manu[1]);
                        if (!isBuildingMatched(strHouseNum)) {
                            Logger.w(TAG, "found device but building code unmatched: " + strHouseNum);
                            unmatchedFound = true;
                            return;
                        }
                        houseCode = strHouseNum;
                        if (manu[3] == 0x00) {
                            lead = 1;
                        } else {
                            lead = 2;
                        }
                    } else if (priByte == (byte) 0xBB) {
                        lead = 3;
                        houseCode = "BB";
                    }
                    // Stores the full five bytes as hex.
                    hostCode = HexUtil.encodeHexStr(manu);
                } else if (manu.length == 11) {
                    // The 11-byte form is used only when byte 2 is 0x04. Bytes 3 to 8 are
                    // reordered into mac and encoded with the MAC_STCH alphabet, and that string
                    // serves as both the house and the host code.
                    if (manu[2] != 0x04) {
                        return;
                    } else {
                        byte[] mac = new byte[6];
                        mac[0] = manu[5];
                        mac[1] = manu[8];
                        mac[2] = manu[4];
                        mac[3] = manu[7];
                        mac[4] = manu[3];
                        mac[5] = manu[6];
                        String houseNum = new String(HexUtil.encodeHex(mac, BleConstants.MAC_STCH));
                        if (!isBuildingMatched(houseNum)) {
                            Logger.w(TAG, "found device but building code unmatched: " + houseNum);
                            unmatchedFound = true;
                            return;
                        }
                        houseCode = houseNum;
                        hostCode=houseNum;
                    }
                } else {
                    houseCode = null;
                    hostCode = "";
                }
            } else {
                lead = 0;
                houseCode = null;
                hostCode = "";
            }
            // Drops a pending start-scan message so a found device is not followed by a fresh
            // scan.
            bleHandler.removeMessages(8);
            Logger.i(TAG, "found device: " + device.getAddress());
            Logger.i(TAG, "device RSSI: " + rssi);
            Logger.i(TAG, "device building num: " + houseCode);
            // only switch to a device with a stronger signal
            if (this.device == null || rssi > bestRssi) {
                stopScan();
                this.device = device;
                bestRssi = rssi;

                bleHandler.sendEmptyMessage(4);
            } else {
                Logger.i(TAG, "device RSSI less than before");
            }
        }
    }

    /**
     * Returns the platform scanner for API 21 and up, the older one for API 18 to 20, and null
     * below that; callers check for null.
     */
    public static ScanBase getScanner(ScanBase.ScanCallback callback, BluetoothAdapter bluetoothAdapter) {
        ScanBase scan = null;
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            scan = new LollipopScanner(callback, bluetoothAdapter);
        } else if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            scan = new LegacyScanner(callback, bluetoothAdapter);
        }
        return scan;
    }

    private void stopScan() {
        Logger.d(TAG, "stop scan");
        if (scanner != null) {
            scanner.stopScan();
        }
    }

    public void closeBluetooth() {
        // Removes every pending message, timeouts included, so no result is posted afterwards from
        // this handler.
        if (bleHandler != null) {
            bleHandler.removeCallbacksAndMessages(null);
        }
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        if (bluetoothAdapter != null && !wasBluetoothEnabled) {
            bluetoothAdapter.disable();
        }
    }

    /**
     * Stops the scan, closes the link, unregisters the receiver, and ends the ble thread. After
     * this, the handler methods need another init before they are used again.
     */
    public void release() {
        stopScan();
        closeBluetooth();
        if (stateReceiver != null) {
            activity.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if (bleThread != null) {
            bleThread.quit();
            bleThread.interrupt();
            bleThread = null;
        }
    }

    private void notifyUnlockResult(int result) {
        if (unlockCallBack != null) {
            unlockCallBack.onUnlockResult(result);
        }
    }
}
