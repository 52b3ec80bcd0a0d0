/*
 * Checks UnlockCodeDownloadTask with a local HTTP code server. A house with codes gets them in the
 * order issued, and a house without codes gets success false. An address where nothing listens
 * gives null. The parser tests separately cover how JSON maps to LoadUnlockCodeRsp, including
 * malformed input.
 */
package com.welbefen.opendoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welbefen.opendoor.bean.LoadUnlockCodeRsp;
import com.welbefen.opendoor.stubs.CodeServerStandIn;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnlockCodeDownloadTest {
    /**
     * A failed download delivers null, so null cannot mean "no answer yet"; this sentinel can.
     */
    private static final Object PENDING = new Object();

    private static LoadUnlockCodeRsp download(String url) throws InterruptedException {
        AtomicReference<Object> answer = new AtomicReference<>(PENDING);
        new UnlockCodeDownloadTask(new UnlockCodeApi(), answer::set).execute(url);
        // Up to 10 s of looper time, in which the download thread finishes and its result is
        // posted.
        assertTrue(TestHost.idleUntil(() -> answer.get() != PENDING, Duration.ofSeconds(10)));
        return (LoadUnlockCodeRsp) answer.get();
    }

    @Test
    public void downloadGivesTheHouseCodesOrNull() throws Exception {
        try (CodeServerStandIn server = new CodeServerStandIn()) {
            String first = server.issue("12340101", new byte[17]);
            // Two codes for the same house are appended in issue order, not replaced.
            String second = server.issue("12340101", new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17});
            LoadUnlockCodeRsp codes = download(server.url("12340101"));
            assertTrue(codes.success);
            assertEquals(Arrays.asList(first, second), codes.unLockCodes);

            // A house with no codes still gets a parsed answer, with success false, not null.
            assertFalse(download(server.url("56780101")).success);
        }
        int freePort;
        // Binding port 0 asks the system for a free port; closing the socket right away leaves
        // nothing listening there, so the connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        assertNull(download("http://127.0.0.1:" + freePort + "/unlockcodes?house=12340101"));
    }

    @Test
    public void parserReadsStatusAndCodes() {
        UnlockCodeApi api = new UnlockCodeApi();
        // status maps to success, msg to msg, and each data element's encryptEstateHouse to
        // unLockCodes, in order.
        LoadUnlockCodeRsp good = api.parser("{\"status\":true,\"msg\":\"ok\",\"data\":[{\"encryptEstateHouse\":\"a\"},{\"encryptEstateHouse\":\"b\"}]}");
        assertTrue(good.success);
        assertEquals("ok", good.msg);
        assertEquals(Arrays.asList("a", "b"), good.unLockCodes);

        LoadUnlockCodeRsp refused = api.parser("{\"status\":false,\"msg\":\"no\"}");
        assertFalse(refused.success);
        assertNull(refused.unLockCodes);

        LoadUnlockCodeRsp empty = api.parser("{\"status\":true,\"msg\":\"ok\",\"data\":[]}");
        // An empty data list counts as failure even with status true, and msg stays null.
        assertFalse(empty.success);
        assertNull(empty.msg);

        // Truncated JSON and a top-level array both give null rather than an exception.
        assertNull(api.parser("{\"status\":"));
        assertNull(api.parser("[]"));
    }
}
