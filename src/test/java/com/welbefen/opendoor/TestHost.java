/*
 * Test helpers shared by the Robolectric tests: a loop that drives the main looper until a
 * condition holds, and a short way to write byte arrays.
 */
package com.welbefen.opendoor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The phone's part in the tests: runs the main looper and Robolectric's clock in 10 ms steps, giving
 * the "ble" thread time between them, until the condition holds or the time is up.
 */
final class TestHost {
    static boolean idleUntil(BooleanSupplier done, Duration limit) throws InterruptedException {
        // The limit is looper time, so Duration.ofSeconds(1) allows up to 100 steps of 10 ms each.
        for (long ms = 0; !done.getAsBoolean() && ms < limit.toMillis(); ms += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // A real sleep, because the Robolectric clock alone does not advance other threads.
            Thread.sleep(2);
        }
        // Checked once more, so a condition that becomes true in the last step still counts as
        // met.
        return done.getAsBoolean();
    }

    /** Bytes written as ints, so that 0xFF needs no cast. */
    static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so 0xFF becomes -1.
            out[i] = (byte) values[i];
        }
        return out;
    }
}
