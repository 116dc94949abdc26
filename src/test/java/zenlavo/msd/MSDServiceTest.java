/*
 * Checks MSDService's acknowledged sends over real loopback sockets on fixed ports 47101 to 47106,
 * relying on nothing listening at 47199. service() adds a listener that logs err, recvfrom and
 * send_cb as lines in events. The wire forms checked are three. MUDP, a 2-byte packet ID and data,
 * answered with SUDP and the same ID. DUDP, comma-joined strings, NUL and data. And raw bytes.
 */
package zenlavo.msd;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MSDServiceTest {
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    private MSDService service(int port) throws SocketException {
        MSDService s = new MSDService(port);
        s.addListener(new MSDListener() {
            public void err(int code, String status, MSDPacket packet) {
                events.add("err " + code + " " + packet.packetID);
            }

            public void recvfrom(byte[] buff, int len, String ip, int port) {
                events.add("recvfrom " + new String(buff, 0, len) + " " + ip);
            }

            public void send_cb(MSDPacket packet) {
                events.add("send_cb " + packet.packetID);
            }
        });
        return s;
    }

    @Test
    public void acknowledgedSendIsDeliveredOnce() throws Exception {
        MSDService a = service(47101);
        service(47102);
        int id = a.sendMSUDP("forward".getBytes(), "127.0.0.1", 47102);
        TreeSet<String> got = new TreeSet<String>(Arrays.asList(events.poll(2, SECONDS), events.poll(2, SECONDS)));
        // Exactly two events are expected: the receiver's recvfrom with the payload and the
        // sender's send_cb with the returned ID. The SUDP reply is not passed to recvfrom.
        assertEquals("[recvfrom forward 127.0.0.1, send_cb " + id + "]", got.toString());
        // No further event within 300 ms, so a resent packet is not delivered twice.
        assertNull(events.poll(300, MILLISECONDS));
    }

    @Test
    public void unansweredSendTimesOut() throws Exception {
        long start = System.currentTimeMillis();
        int id = service(47103).sendMSUDP("x".getBytes(), "127.0.0.1", 47199);
        assertEquals("err 100 " + id, events.poll(5, SECONDS));
        long took = System.currentTimeMillis() - start;
        // With no acknowledgement, err 100 must come between 2.9 and 4 seconds after sending.
        assertTrue("" + took, took >= 2900 && took < 4000);
    }

    @Test
    public void receivedPacketsAreAckedAndHandedOnOnce() throws Exception {
        service(47104);
        DatagramSocket peer = new DatagramSocket(0);
        // Bytes 4 and 5 are the packet ID, which the SUDP reply echoes; "hi" is the payload.
        byte[] mudp = {0x4d, 0x55, 0x44, 0x50, 0, 5, 'h', 'i'};
        send(peer, mudp, 47104);
        // The same packet twice is acknowledged both times but handed on once. A datagram with no
        // known head is handed on whole.
        send(peer, mudp, 47104);
        send(peer, "PING".getBytes(), 47104);
        assertEquals("SUDP\0\5", receive(peer));
        assertEquals("SUDP\0\5", receive(peer));
        assertEquals("recvfrom hi 127.0.0.1", events.poll(2, SECONDS));
        assertEquals("recvfrom PING 127.0.0.1", events.poll(2, SECONDS));
        peer.close();
    }

    @Test
    public void rawSends() throws Exception {
        MSDService a = service(47105);
        DatagramSocket peer = new DatagramSocket(0);
        // DUDP joins the strings with commas and ends them with NUL before the data.
        a.sendDUDP("go".getBytes(), "127.0.0.1", peer.getLocalPort(), new String[] {"a", "b"});
        assertEquals("DUDPa,b\0go", receive(peer));
        a.sendto("raw".getBytes(), "127.0.0.1", peer.getLocalPort());
        assertEquals("raw", receive(peer));
        peer.close();
    }

    @Test
    public void failuresAreReportedAndLeaveSendingFree() throws Exception {
        final DatagramSocket taken = new DatagramSocket(0);
        // Binding a port another socket already holds makes the constructor throw SocketException.
        assertThrows(SocketException.class, () -> new MSDService(taken.getLocalPort()));
        taken.close();
        final MSDService s = service(47106);
        // Added second, this throwing listener must neither stop the first from logging err 100
        // nor leave later sendMSUDP calls blocked.
        s.addListener(new MSDListener() {
            public void err(int code, String status, MSDPacket packet) {
                throw new IllegalStateException("listener fault");
            }

            public void recvfrom(byte[] buff, int len, String ip, int port) {
            }

            public void send_cb(MSDPacket packet) {
            }
        });
        int id = s.sendMSUDP("x".getBytes(), "127.0.0.1", 47199);
        assertEquals("err 100 " + id, events.poll(5, SECONDS));
        // Sending on another thread with a 1 s join tells a blocked send from a quick one without
        // hanging the test.
        Thread next = new Thread(() -> s.sendMSUDP("y".getBytes(), "127.0.0.1", 47199));
        next.start();
        next.join(1000);
        assertFalse("sendMSUDP blocked", next.isAlive());
    }

    private static void send(DatagramSocket s, byte[] data, int port) throws Exception {
        s.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
    }

    private static String receive(DatagramSocket s) throws Exception {
        // The 2 s timeout turns a missing reply into a SocketTimeoutException instead of a hang.
        s.setSoTimeout(2000);
        DatagramPacket p = new DatagramPacket(new byte[256], 256);
        s.receive(p);
        return new String(p.getData(), 0, p.getLength());
    }
}
