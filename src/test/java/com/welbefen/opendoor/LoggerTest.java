/*
 * Checks that Logger's debug level limits how many of its calls reach the log. Six calls are made
 * at each level: five levelled ones and warnAlways. The test counts the entries logged under tag
 * "t". The expected count equals the level, from 6 down to 0, so even warnAlways is silent at 0.
 */
package com.welbefen.opendoor;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    @After
    public void restoreLevel() {
        // Puts the level back to 6, where all six calls log, so tests that run later are not
        // affected by the lower levels set here.
        Logger.setDebugLevel(6);
    }

    private static int logged(int level) {
        // The log is cleared first, so each count covers only this round of calls.
        ShadowLog.clear();
        Logger.setDebugLevel(level);
        Logger.v("t", "v");
        Logger.d("t", "d");
        Logger.i("t", "i");
        Logger.w("t", "w");
        Logger.e("t", "e");
        Logger.warnAlways("t", "always");
        return ShadowLog.getLogsForTag("t").size();
    }

    @Test
    public void debugLevelHidesTheCallsBelowIt() {
        assertEquals(6, logged(6));
        assertEquals(3, logged(3));
        assertEquals(2, logged(2));
        assertEquals(1, logged(1));
        assertEquals(0, logged(0));
    }
}
