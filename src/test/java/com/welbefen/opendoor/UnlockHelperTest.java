/*
 * Exercises UnlockHelper against locks on a Robolectric phone with Bluetooth LE on. Every lock
 * accepts only KEY. Tests build codes as the server would, scan for a house or for a set of
 * building codes, and then call unLock. Each result is read from the listener after the looper has
 * been driven. Cases covered are init, picking a lock and reporting its lead, the result codes 0,
 * 1, 3, 5 and 8, and which frames reach the lock. Retry after a refused subscription, codes stored
 * in preferences and switching Bluetooth on and off are also covered.
 */
package com.welbefen.opendoor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.welbefen.opendoor.scan.LollipopScanner;
import com.welbefen.opendoor.stubs.LockStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnlockHelperTest {
    /**
     * KEY holds the bytes 1 to 17 and OTHER_KEY 40 to 56, so the locks accept KEY and reject
     * OTHER_KEY.
     */
    private static final byte[] KEY = key(1);
    private static final byte[] OTHER_KEY = key(40);

    private Activity activity;
    private BluetoothAdapter adapter;
    private UnlockHelper helper;
    private final List<Integer> results = new ArrayList<>();

    private static byte[] key(int first) {
        byte[] key = new byte[17];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (first + i);
        }
        return key;
    }

    /**
     * 17 bytes give 23 URL-safe Base64 characters, followed by the building code, which may be
     * empty.
     */
    private static String code(byte[] key, String building) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(key) + building;
    }

    /**
     * The 18 bytes a lock reads: flag, then the 17-byte code.
     */
    private static byte[] frame(int flag, byte[] key) {
        byte[] frame = new byte[18];
        frame[0] = (byte) flag;
        System.arraycopy(key, 0, frame, 1, 17);
        return frame;
    }

    private LockStandIn lock(String address, int rssi, int... manufacturerData) {
        // Every lock built here advertises AJB_SSID and accepts KEY only.
        return new LockStandIn(adapter, address, BleConstants.AJB_SSID, TestHost.bytes(manufacturerData), rssi, KEY);
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        helper = new UnlockHelper(activity);
        helper.setOnUnlockListener(results::add);
    }

    @After
    public void tearDown() {
        helper.release();
    }

    /** Waits for the result, then lets the dropped link settle, as a user would before the next try. */
    private int awaitResult(Duration limit) throws InterruptedException {
        // Cleared first, so a result left from an earlier call is never taken for this one.
        results.clear();
        assertTrue(TestHost.idleUntil(() -> !results.isEmpty(), limit));
        TestHost.idleUntil(() -> false, Duration.ofMillis(200));
        return results.get(0);
    }

    private int unlock(String... codes) throws InterruptedException {
        helper.unLock(codes);
        // 20 s of looper time, enough for the reconnect in
        // unlockConnectsAgainWhenTheLockRefusesNotifications.
        return awaitResult(Duration.ofSeconds(20));
    }

    private void scan(Runnable start, String expectedHouseCode) throws InterruptedException {
        start.run();
        // The scan counts as done only when the lead names the expected housecode, and then 50 ms
        // more are run.
        assertTrue(TestHost.idleUntil(() -> expectedHouseCode.equals(helper.getLead().get("housecode")),
                Duration.ofSeconds(1)));
        TestHost.idleUntil(() -> false, Duration.ofMillis(50));
    }

    @Test
    public void initNeedsBluetoothLe() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // A fresh helper is built, since the one from setUp was made while the feature was on.
        assertFalse(new UnlockHelper(activity).init());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(helper.init());
        // The test expects the API 21 scanner on the SDK that Robolectric runs here.
        assertTrue(UnlockHelper.getScanner(helper, adapter) instanceof LollipopScanner);
    }

    @Test
    public void scanKeepsTheLockOfTheBuildingAndReportsItsLead() throws InterruptedException {
        lock("00:11:22:33:44:01", -70, 0x12, 0x34, 0x01, 0x00, 0x00);
        lock("00:11:22:33:44:02", -40, 0x56, 0x78, 0x01, 0x85, 0x00);
        // The other two locks have stronger signals (-40 and -30) but are of other buildings, so
        // the lock at -70 must still be kept for house 12340101.
        lock("00:11:22:33:44:03", -30, 0x00, 0x00, 0x04, 0x01, 0x23, 0x45, 0x67, 0x89, 0xAB, 0x00, 0x00);
        helper.init();

        scan(() -> helper.startBleScan("12340101"), "1234");
        HashMap<String, String> lead = helper.getLead();
        assertEquals("1", lead.get("lead"));
        // hostCoding is the full manufacturer data in hex: 12 34 01 00 00 gives "1234010000".
        assertEquals("1234010000", lead.get("hostCoding"));

        // A set of building codes can be scanned for instead of a house number.
        scan(() -> helper.startBleScan(Collections.singleton("5678")), "5678");
        assertEquals("2", helper.getLead().get("lead"));
        assertEquals("5678018500", helper.getLead().get("hostCoding"));

        // The 11-byte advertisement is expected to give this housecode, with hostCoding equal to
        // it.
        scan(() -> helper.startBleScan(Collections.singleton("3A105472F698")), "3A105472F698");
        assertEquals("3A105472F698", helper.getLead().get("hostCoding"));
    }

    @Test
    public void scanReportsABbLock() throws InterruptedException {
        lock("00:11:22:33:44:04", -60, 0x12, 0x34, 0x01, 0x05, 0xBB);
        helper.init();
        // A BB lock is reported even while scanning for house 56780101 of another building, with
        // lead "3" and lowercase hex.
        scan(() -> helper.startBleScan("56780101"), "BB");
        assertEquals("3", helper.getLead().get("lead"));
        assertEquals("12340105bb", helper.getLead().get("hostCoding"));
    }

    @Test
    public void unlockEndsWith5WithoutLockAnd8WithOnlyOtherBuildings() throws InterruptedException {
        helper.init();
        helper.startBleScan("12340101");
        // unLock is called without waiting for the scan; with no lock at all the result is 5.
        assertEquals(5, unlock(code(KEY, "1234")));

        lock("00:11:22:33:44:02", -40, 0x56, 0x78, 0x01, 0x00, 0x00);
        helper.startBleScan("12340101");
        // Only a lock of building 5678 is in range for house 12340101, so the result is 8.
        assertEquals(8, unlock(code(KEY, "1234")));

        // The building codes of those failed tries are not carried into the next one.
        scan(() -> helper.startBleScan(Collections.emptySet()), "5678");
        assertEquals(0, unlock(code(KEY, "")));
    }

    @Test
    public void unlockReportsTheLocksAnswer() throws InterruptedException {
        LockStandIn lock = lock("00:11:22:33:44:01", -70, 0x12, 0x34, 0x01, 0x00, 0x00);
        helper.init();
        scan(() -> helper.startBleScan("12340101"), "1234");

        // KEY gives 0 and OTHER_KEY gives 1; an empty code list gives 3 without touching the lock.
        assertEquals(0, unlock(code(KEY, "1234")));
        assertEquals(1, unlock(code(OTHER_KEY, "1234")));
        assertEquals(3, unlock());

        lock.framesWritten().clear();
        // The code for building 5678 does not match the lock's building 1234, so only the KEY
        // frame is written, flagged 0x01 as the last.
        assertEquals(0, unlock(code(OTHER_KEY, "5678"), code(KEY, "1234")));
        assertEquals(1, lock.framesWritten().size());
        assertArrayEquals(frame(0x01, KEY), lock.framesWritten().get(0));

        // Only the last frame sent is flagged as last, with or without building codes.
        assertEquals(0, unlock(code(OTHER_KEY, ""), code(KEY, "")));
        assertEquals(0, unlock(code(KEY, "1234"), code(OTHER_KEY, "1234")));
    }

    @Test
    public void unlockConnectsAgainWhenTheLockRefusesNotifications() throws InterruptedException {
        // The first subscription is refused, so the lock never answers on that connection; a 0
        // shows that the helper connected again.
        lock("00:11:22:33:44:01", -70, 0x12, 0x34, 0x01, 0x00, 0x00).refuseSubscriptions(1);
        helper.init();
        scan(() -> helper.startBleScan("12340101"), "1234");
        assertEquals(0, unlock(code(KEY, "1234")));
    }

    @Test
    public void unlockWithStoredCodesReadsShakeKey() throws InterruptedException {
        lock("00:11:22:33:44:01", -70, 0x12, 0x34, 0x01, 0x00, 0x00);
        helper.init();
        scan(() -> helper.startBleScan("12340101"), "1234");

        helper.unLock();
        // Nothing is stored yet, so the result is 3, within 1 s.
        assertEquals(3, awaitResult(Duration.ofSeconds(1)));

        // Codes stored comma-separated under CODELIST in SHAKEKEY; commit writes them before
        // unLock reads them.
        activity.getSharedPreferences("SHAKEKEY", Context.MODE_PRIVATE).edit()
                .putString("CODELIST", code(OTHER_KEY, "1234") + "," + code(KEY, "1234")).commit();
        helper.unLock();
        assertEquals(0, awaitResult(Duration.ofSeconds(20)));
    }

    @Test
    public void bluetoothIsSwitchedOnForTheScanAndBackOff() throws InterruptedException {
        lock("00:11:22:33:44:01", -70, 0x12, 0x34, 0x01, 0x00, 0x00);
        shadowOf(adapter).setEnabled(false);
        helper.init();

        helper.startBleScan("12340101");
        // startBleScan switches the adapter on when it was off.
        assertTrue(adapter.isEnabled());
        // The scan starts only after the STATE_ON broadcast, which the test sends itself.
        scan(() -> activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON)), "1234");

        helper.release();
        // release switches off again the Bluetooth that the helper switched on.
        assertFalse(adapter.isEnabled());

        helper.requestEnableBluetooth();
        // requestEnableBluetooth asks the user instead, by starting an ACTION_REQUEST_ENABLE
        // activity.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
