package com.welbefen.opendoor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for a Bluetooth LE door lock, a peripheral built on Robolectric's Bluetooth shadows.
 * It advertises flags, its complete local name and its manufacturer data to every scan. On
 * connectGatt it serves service fff0 with fff1 (notify) and fff2 (write), and reports the link a
 * moment later. It reads each 18-byte frame written to fff2 (flag, then a 17-byte code) and answers
 * a frame whose flag is 0x01 by notifying {0x00, 0x00, result} on fff1, once subscribed: 0 when a
 * frame of this connection carried a code that it accepts, 1 when none did. Like a phone, it hands
 * every GATT event to the app later, on the main looper.
 */
public class LockStandIn {
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID ANSWER = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID INPUT = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String address;
    private final List<byte[]> acceptedCodes;
    private final List<byte[]> framesWritten = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int subscriptionsToRefuse;

    public LockStandIn(BluetoothAdapter adapter, String address, String name, byte[] manufacturerData,
                       int rssi, byte[]... acceptedCodes) {
        this.address = address;
        this.acceptedCodes = Arrays.asList(acceptedCodes);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                ScanRecord.parseFromBytes(advertisement(name, manufacturerData)), rssi, 0));
        shadowOf(device).setGattConnectionInterceptor(this::serve);
    }

    /** Makes the lock refuse the next count subscriptions to fff1 with GATT_WRITE_NOT_PERMITTED. */
    public LockStandIn refuseSubscriptions(int count) {
        subscriptionsToRefuse = count;
        return this;
    }

    /** Every frame written to fff2 so far, on all connections. */
    public List<byte[]> framesWritten() {
        return framesWritten;
    }

    /** Advertising structures, each [length][type][data], the length counting the type byte. */
    private static byte[] advertisement(String name, byte[] manufacturerData) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        out.write(manufacturerData.length + 1);
        out.write(0xFF);
        out.write(manufacturerData, 0, manufacturerData.length);
        return out.toByteArray();
    }

    private void serve(BluetoothGatt gatt) {
        ShadowBluetoothGatt peer = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic answer = new BluetoothGattCharacteristic(ANSWER,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        answer.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(answer);
        service.addCharacteristic(new BluetoothGattCharacteristic(INPUT,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        peer.addDiscoverableService(service);
        peer.allowCharacteristicNotification(answer);

        BluetoothGattCallback app = peer.getGattCallback();
        List<byte[]> received = new ArrayList<>();
        boolean[] subscribed = {false};
        peer.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                mainHandler.post(() -> app.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                mainHandler.post(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                int answerStatus = subscriptionsToRefuse-- > 0 ? BluetoothGatt.GATT_WRITE_NOT_PERMITTED : status;
                subscribed[0] = answerStatus == BluetoothGatt.GATT_SUCCESS
                        && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mainHandler.post(() -> app.onDescriptorWrite(g, descriptor, answerStatus));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] frame = c.getValue().clone();
                framesWritten.add(frame);
                received.add(frame);
                mainHandler.post(() -> app.onCharacteristicWrite(g, c, status));
                if (frame[0] == 0x01 && subscribed[0]) {
                    byte result = (byte) (accepts(received) ? 0 : 1);
                    mainHandler.post(() -> {
                        answer.setValue(new byte[]{0x00, 0x00, result});
                        app.onCharacteristicChanged(g, answer);
                    });
                }
            }
        });
        mainHandler.postDelayed(() -> peer.notifyConnection(address), 100);
    }

    private boolean accepts(List<byte[]> frames) {
        for (byte[] frame : frames) {
            for (byte[] code : acceptedCodes) {
                if (frame.length == 18 && Arrays.equals(Arrays.copyOfRange(frame, 1, 18), code)) {
                    return true;
                }
            }
        }
        return false;
    }
}
