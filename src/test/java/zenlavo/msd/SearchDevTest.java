/*
 * Checks SearchDev, which reads answers as HXNetProtocol frames, reusing MSDSearchDevTest's Wi-Fi
 * fake and recorder. Answers come from a live RobotDevice or as frames built with
 * RobotDevice.frame and fed into recvfromUDPData. The tests cover discovery, which frame forms are
 * accepted, concurrent answers, the offline timeout, and failing to start on a busy port.
 */
package zenlavo.msd;

import static device.RobotDevice.frame;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.RobotDevice;

@RunWith(RobolectricTestRunner.class)
public class SearchDevTest {
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private SearchDev search;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MSDSearchDevTest.wifiAtLoopback(app);
        search = new SearchDev(app);
        search.addListener(MSDSearchDevTest.recorder(events));
    }

    @After
    public void tearDown() {
        search.stopService();
    }

    @Test
    public void findsDevice() throws Exception {
        RobotDevice dev = new RobotDevice("uuid-7", "arm", "rover", "1.2");
        try {
            assertEquals("Online uuid-7 arm rover 1.2 127.0.0.1:" + dev.getPort(), events.poll(5, SECONDS));
            assertEquals(dev.getPort(), search.getDevList().get(0).port);
        } finally {
            dev.stop();
        }
    }

    @Test
    public void framesOfEachForm() {
        // An empty flag with NUL-separated flag, name and version is accepted with an empty ID. A
        // non-empty flag carrying an ID and JSON gives no event at all, not even errmsg.
        answer(new byte[0], "arm\0rover\0" + "1.2\0", 4000);
        answer("x".getBytes(), "uuid-8\0" + MSDSearchDevTest.JSON + "\0", 4001);
        assertEquals(Arrays.asList("Online  arm rover 1.2 127.0.0.9:4000"), new ArrayList<String>(events));
        assertEquals(1, search.getDevList().size());
    }

    @Test
    public void answersArrivingDuringSearchesAreAllKept() {
        Thread adder = new Thread(() -> {
            // 300 frames from distinct ports arrive while this thread keeps searching and reading,
            // and none may be lost.
            for (int port = 1; port <= 300; port++)
                answer(new byte[0], "arm\0rover\0" + "1.2\0", port);
        });
        adder.start();
        while (adder.isAlive()) {
            search.sendSearch();
            for (int i = 0; i < 1000; i++)
                search.getDevList();
        }
        assertEquals(300, search.getDevList().size());
    }

    @Test
    public void silentDeviceGoesOfflineOnce() throws Exception {
        answer(new byte[0], "arm\0rover\0" + "1.2\0", 4000);
        // Zeroing lastSearchTime makes the entry look long silent, so within 2.5 s it must be
        // reported Offline exactly once and removed.
        search.getDevList().get(0).lastSearchTime = 0;
        Thread.sleep(2500);
        assertEquals(Arrays.asList("Online  arm rover 1.2 127.0.0.9:4000", "Offline  arm rover 1.2 127.0.0.9:4000"),
                new ArrayList<String>(events));
        assertEquals(0, search.getDevList().size());
    }

    @Test
    public void startOnATakenPortFails() throws Exception {
        // The service from setUp is stopped first so startService can be tried again. On a held
        // port it returns false rather than throwing.
        search.stopService();
        DatagramSocket taken = new DatagramSocket(0);
        assertFalse(search.startService(taken.getLocalPort()));
        taken.close();
    }

    private void answer(byte[] flag, String parameter, int port) {
        byte[] b = frame(flag, parameter.getBytes());
        search.recvfromUDPData("127.0.0.9", port, b, b.length);
    }
}
