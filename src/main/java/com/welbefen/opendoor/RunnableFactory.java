/*
 * Captures an UnlockHelper and a fixed index in a Runnable whose run() passes that index to
 * runReConnectBluetoothDeviceRunnable, so each scheduled reconnection carries its own index.
 * Instances are built only through create().
 */
package com.welbefen.opendoor;

/**
 * Runnable that forwards to {@link UnlockHelper} with the given index.
 */
final class RunnableFactory implements Runnable {
    private final UnlockHelper helper;
    private final int index;

    private RunnableFactory(UnlockHelper helper, int index) {
        this.helper = helper;
        this.index = index;
    }

    @Override
    public void run() {
        helper.runReConnectBluetoothDeviceRunnable(index);
    }

    public static Runnable create(UnlockHelper helper, int index) {
        return new RunnableFactory(helper, index);
    }
}
