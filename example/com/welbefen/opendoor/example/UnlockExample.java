/*
 * Runs the whole flow once on a Robolectric host. It gives the phone Bluetooth LE, switched on,
 * puts one lock of building 1234 in range and issues that lock's code to house 12340101. It then
 * downloads the house's codes, scans for the lock and sends the codes to it. Every callback
 * arrives on the main looper, so each step waits in runUntil before the next one reads its result.
 * The order is fixed: the codes must be downloaded and the lock found before unLock is called.
 */
package com.welbefen.opendoor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.welbefen.opendoor.BleConstants;
import com.welbefen.opendoor.UnlockCodeApi;
import com.welbefen.opendoor.UnlockCodeDownloadTask;
import com.welbefen.opendoor.UnlockHelper;
import com.welbefen.opendoor.bean.LoadUnlockCodeRsp;
import com.welbefen.opendoor.stubs.CodeServerStandIn;
import com.welbefen.opendoor.stubs.LockStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Downloads a house's unlock codes and opens the door of its building, under Robolectric with the
 * lock and code server stand-ins. Run it with: mvn -q test -Dtest=UnlockExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnlockExample {
    /** The phone's part: runs the main looper and the clock until the condition holds or the time is up. */
    private static void runUntil(BooleanSupplier done, int millis) throws InterruptedException {
        // The limit counts Robolectric clock time in 10 ms steps, not wall time, so 10000 allows
        // up to 1000 steps. It returns quietly when time runs out, so a later get(0) throws if
        // nothing arrived.
        for (int ms = 0; !done.getAsBoolean() && ms < millis; ms += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    @Test
    public void run() throws Exception {
        // The host: a phone with Bluetooth LE switched on, a lock of building 1234 in range, and the
        // code server, which has issued the lock's code to house 12340101.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // 17 ASCII bytes, the length of the code a lock frame carries; issue turns them into 23
        // Base64 characters followed by the building code.
        byte[] lockCode = "door 1234 opens!!".getBytes("US-ASCII");
        // Manufacturer data beginning 0x12, 0x34 makes this a lock of building 1234. The
        // constructor registers the lock with the adapter's scanner and with the device, so no
        // variable has to keep it.
        new LockStandIn(adapter, "00:11:22:33:44:55", BleConstants.AJB_SSID, new byte[]{0x12, 0x34, 0x01, 0x00, 0x00}, -60, lockCode);
        CodeServerStandIn server = new CodeServerStandIn();
        String houseNumber = "12340101";
        server.issue(houseNumber, lockCode);

        // The app.
        UnlockHelper helper = new UnlockHelper(activity);
        // init returns false when the package manager lacks FEATURE_BLUETOOTH_LE, as
        // initNeedsBluetoothLe in UnlockHelperTest expects.
        if (!helper.init()) {
            System.out.println("This phone has no Bluetooth LE");
            return;
        }
        List<Integer> results = new ArrayList<>();
        helper.setOnUnlockListener(results::add);

        List<LoadUnlockCodeRsp> downloads = new ArrayList<>();
        new UnlockCodeDownloadTask(new UnlockCodeApi(), downloads::add).execute(server.url(houseNumber));
        // The download runs off the main thread but delivers on the main looper, so the looper
        // must be driven for downloads to fill.
        runUntil(() -> !downloads.isEmpty(), 10000);
        List<String> codes = downloads.get(0).unLockCodes;
        System.out.println("Downloaded codes: " + codes);

        helper.startBleScan(houseNumber);
        // Waits for the scan to report a housecode, which tells us the lock was picked.
        runUntil(() -> helper.getLead().get("housecode") != null, 1000);
        System.out.println("Lock found: " + helper.getLead());
        // The user taps "open" a moment later.
        runUntil(() -> false, 100);

        helper.unLock(codes.toArray(new String[0]));
        runUntil(() -> !results.isEmpty(), 20000);
        System.out.println("Unlock result: " + results.get(0));

        // The helper is released before the server is stopped; close stops the HTTP server at once
        // and frees its port.
        helper.release();
        server.close();
    }
}
