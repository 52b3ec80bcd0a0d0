/*
 * Connects to a lock through Robolectric with a BleGattHelper as the GATT callback and checks
 * three things. The helper reaches the write characteristic after service discovery. It passes the
 * write confirmation to its data callback. It passes the lock's notification on as well. The test
 * itself never calls discoverServices or writes the notify descriptor. The events it waits for
 * therefore show that the helper does both itself.
 */
package com.welbefen.opendoor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.welbefen.opendoor.stubs.LockStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class BleGattHelperTest {
    @Test
    public void helperFindsFff2AndForwardsTheWriteAndTheLocksAnswer() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        byte[] key = new byte[17];
        // The lock reports its link 100 ms after connectGatt and answers only frames flagged 0x01
        // once notifications are on.
        new LockStandIn(adapter, "00:11:22:33:44:01", BleConstants.AJB_SSID_DISCARD, new byte[]{0x12, 0x34, 0x01, 0x00, 0x00}, -50, key);

        BleGattHelper helper = new BleGattHelper();
        List<String> events = new ArrayList<>();
        List<byte[]> answers = new ArrayList<>();
        // The first entry in events, recorded when the helper announces discovery;
        // writecharacteristic is read only after it.
        helper.setServicesDiscoveredCallback(() -> events.add("write characteristic"));
        helper.setDataCallBack(new BleGattHelper.ServicesDiscoveredCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                events.add("written " + characteristic.getUuid() + " " + status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                answers.add(characteristic.getValue());
            }
        });
        // autoConnect is false; the lock hands every GATT event to the helper later, on the main
        // looper, which idleUntil drives.
        BluetoothGatt gatt = adapter.getRemoteDevice("00:11:22:33:44:01").connectGatt(activity, false, helper);
        // One second of looper time covers the lock's 100 ms connection delay plus discovery.
        assertTrue(TestHost.idleUntil(() -> !events.isEmpty(), Duration.ofSeconds(1)));
        assertEquals(BleGattHelper.WRITE_PASSWORD, helper.writecharacteristic.getUuid().toString());

        byte[] frame = new byte[18];
        // Flag 0x01 in byte 0 asks for an answer; the lock reads bytes 1 to 17 as the code.
        frame[0] = 0x01;
        helper.writecharacteristic.setValue(frame);
        assertTrue(gatt.writeCharacteristic(helper.writecharacteristic));
        // An answer can arrive only if the helper subscribed to notifications, since the lock
        // notifies only after a successful write of the enable value to its descriptor.
        assertTrue(TestHost.idleUntil(() -> !answers.isEmpty(), Duration.ofSeconds(1)));
        // Index 1, since index 0 holds the discovery event; the status is the one the shadow
        // reported for the write.
        assertEquals("written " + BleGattHelper.WRITE_PASSWORD + " " + BluetoothGatt.GATT_SUCCESS, events.get(1));
        // The lock notifies {0x00, 0x00, result}; only the third byte varies.
        assertArrayEquals(new byte[]{0x00, 0x00, 0x00}, answers.get(0));
    }
}
