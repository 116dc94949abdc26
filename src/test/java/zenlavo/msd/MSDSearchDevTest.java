package zenlavo.msd;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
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
import org.robolectric.shadows.ShadowWifiInfo;

import device.RobotDevice;

@RunWith(RobolectricTestRunner.class)
public class MSDSearchDevTest {
    /**
     * The keys f, n and v show up as flag, devname and dvar, giving "arm rover 1.2" in describe's
     * output.
     */
    static final String JSON = "{\"f\":\"arm\",\"n\":\"rover\",\"v\":\"1.2\"}";
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private MSDSearchDev search;

    static void wifiAtLoopback(Application app) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    static MSDSearchDevListener recorder(final BlockingQueue<String> events) {
        return new MSDSearchDevListener() {
            public void Online(String ip, int port, MSDSearchDevInfo info) {
                events.add("Online " + describe(info));
            }

            public void Update(String ip, int port, MSDSearchDevInfo info) {
                events.add("Update " + describe(info));
            }

            public void Offline(String ip, int port, MSDSearchDevInfo info) {
                events.add("Offline " + describe(info));
            }

            public void errmsg(String ip, int port, String msg, byte[] data, int len) {
                events.add("errmsg " + msg);
            }
        };
    }

    /**
     * Every expected string in both test classes follows this field order; an empty devUUID shows
     * as two spaces in a row.
     */
    static String describe(MSDSearchDevInfo i) {
        return i.devUUID + " " + i.flag + " " + i.devname + " " + i.dvar + " " + i.fromIP + ":" + i.port;
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        wifiAtLoopback(app);
        search = new MSDSearchDev(app);
        search.addListener(recorder(events));
    }

    @After
    public void tearDown() {
        search.stopService();
    }

    @Test
    public void findsDevice() throws Exception {
        RobotDevice dev = new RobotDevice("uuid-7", "arm", "rover", "1.2");
        try {
            // The device answers from its own socket, so the reported port is getPort(), not the
            // multicast port it listens on.
            assertEquals("Online uuid-7 arm rover 1.2 127.0.0.1:" + dev.getPort(), events.poll(5, SECONDS));
            assertEquals(dev.getPort(), search.getDevList().get(0).port);
        } finally {
            dev.stop();
        }
    }

    @Test
    public void newAnswerFromOneAddressIsAnUpdate() {
        // The same address and ID sent twice gives no second event. Only the changed name gives an
        // Update, and the list keeps one entry.
        answer("RMSDuuid-8," + JSON + "\0");
        answer("RMSDuuid-8," + JSON + "\0");
        answer("RMSDuuid-8," + JSON.replace("rover", "crane") + "\0");
        assertEquals(Arrays.asList("Online uuid-8 arm rover 1.2 127.0.0.9:4000", "Update uuid-8 arm crane 1.2 127.0.0.9:4000"),
                new ArrayList<String>(events));
        assertEquals(1, search.getDevList().size());
    }

    @Test
    public void unreadableAnswersAddNoDevice() {
        // The three answers lack the trailing NUL, lack the comma and JSON, and have a wrong head.
        // Each is reported as the same format error and adds nothing to the list.
        answer("RMSDuuid-8," + JSON);
        answer("RMSDuuid-8\0");
        answer("XMSDuuid-8," + JSON + "\0");
        assertEquals(Arrays.asList("errmsg search data format error", "errmsg search data format error", "errmsg search data format error"),
                new ArrayList<String>(events));
        assertEquals(0, search.getDevList().size());
    }

    @Test
    public void answersArrivingDuringSearchesAreAllKept() {
        // 300 answers from distinct ports arrive on one thread while this thread keeps searching
        // and reading the list. The count fails if a search or a read loses an entry added at the
        // same time.
        Thread adder = new Thread(() -> {
            for (int port = 1; port <= 300; port++) {
                byte[] b = ("RMSDuuid-" + port + "," + JSON + "\0").getBytes();
                search.recvfromUDPData("127.0.0.9", port, b, b.length);
            }
        });
        adder.start();
        while (adder.isAlive()) {
            search.sendSearch();
            // Reading the list 1000 times per search widens the window for the two threads to
            // overlap.
            for (int i = 0; i < 1000; i++)
                search.getDevList();
        }
        assertEquals(300, search.getDevList().size());
    }

    private void answer(String s) {
        byte[] b = s.getBytes();
        search.recvfromUDPData("127.0.0.9", 4000, b, b.length);
    }
}
