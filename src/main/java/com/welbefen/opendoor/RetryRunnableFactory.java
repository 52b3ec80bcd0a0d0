/*
 * Wraps an UnlockHelper in a Runnable whose run() calls requestEnableBluetooth(), so the call can
 * be posted or scheduled; instances come only from create().
 */
package com.welbefen.opendoor;

/**
 * Runnable that forwards to {@link UnlockHelper}.
 */
final class RetryRunnableFactory implements Runnable {
    private final UnlockHelper helper;

    private RetryRunnableFactory(UnlockHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        helper.requestEnableBluetooth();
    }

    public static Runnable create(UnlockHelper helper) {
        return new RetryRunnableFactory(helper);
    }
}
