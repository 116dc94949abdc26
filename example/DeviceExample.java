import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import device.RobotDevice;
import zenlavo.base.TzhNetFrame_Cmd;
import zenlavo.cacahe.HxNetCacheCtrl;
import zenlavo.cacahe.HxNetCacheDelegate;
import zenlavo.msd.MSDListener;
import zenlavo.msd.MSDPacket;
import zenlavo.msd.MSDSearchDev;
import zenlavo.msd.MSDSearchDevInfo;
import zenlavo.msd.MSDSearchDevListener;
import zenlavo.msd.MSDService;
import zenlavo.msd.SearchDev;

/*
 * The library's example, run with: mvn -q test -Dtest=DeviceExample
 * Robolectric is the Android host and stubs/lan the Wi-Fi LAN; a RobotDevice stands in for the robot.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceExample {

    @Test
    public void run() throws Exception {
        // the host's part: the app's context and Wi-Fi at 127.0.0.1; the robot joins the LAN below
        Application app = RuntimeEnvironment.getApplication();
        // The shadowed WifiManager returns this WifiInfo, so any getConnectionInfo call in the app
        // gets the address 127.0.0.1.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        // Two Online calls from either listener release the latch; Update, Offline and errmsg do
        // not count down.
        CountDownLatch found = new CountDownLatch(2);
        MSDSearchDev msdSearch = new MSDSearchDev(app);
        msdSearch.addListener(printer("MSDSearchDev", found));
        SearchDev search = new SearchDev(app);
        search.addListener(printer("SearchDev", found));
        // the searches start when they are made: the robot joins once both listen
        RobotDevice robot = new RobotDevice("robot-0042", "arm", "Rover", "2.1");
        // Waits up to ten seconds for both Online calls, then uses the first MSDSearchDev entry as
        // the command target.
        assertTrue("no device found", found.await(10, SECONDS));
        // In MSDSearchDevTest the entry's port equals RobotDevice.getPort(), which is the socket
        // that takes MUDP commands.
        MSDSearchDevInfo dev = msdSearch.getDevList().get(0);

        // The first answer frame releases this latch, and the test allows five seconds after
        // sending.
        final CountDownLatch answered = new CountDownLatch(1);
        final HxNetCacheCtrl cache = new HxNetCacheCtrl();
        // Frames passed to recvCache with an IP and port come out through the first callback, as
        // HxNetCacheCtrlTest checks. The device-string callback stays empty here.
        cache.addListener(new HxNetCacheDelegate() {
            public void HxNetDataRecv(TzhNetFrame_Cmd frame, String ip, int port) {
                // parameter_len bounds the decoded text, so only the frame's own parameter bytes
                // are printed.
                System.out.println("answer frame from " + ip + ":" + port + ": " + new String(frame.parameter, 0, frame.parameter_len));
                answered.countDown();
            }

            public void HxNetDataRecv(TzhNetFrame_Cmd frame, String devUUID) {
            }
        });
        // 0 is passed as the local port; for java.net sockets that asks the system for any free
        // one.
        MSDService service = new MSDService(0);
        service.addListener(new MSDListener() {
            public void err(int code, String status, MSDPacket packet) {
                System.out.println("send error " + code + ": " + status);
            }

            public void recvfrom(byte[] buff, int len, String ip, int port) {
                // The SUDP acknowledgement is not handed on here, as MSDServiceTest shows. Only
                // payloads and other datagrams reach the cache to be decoded.
                cache.recvCache(buff, len, ip, port);
            }

            public void send_cb(MSDPacket packet) {
                System.out.println("acknowledged: packet " + packet.packetID + " by " + packet.ip + ":" + packet.port);
            }
        });
        // sendMSUDP returns the packet ID that send_cb and err later report, so the printed id
        // matches the acknowledgement line.
        int id = service.sendMSUDP("forward 10".getBytes(), dev.fromIP, dev.port);
        System.out.println("sent \"forward 10\" as packet " + id);
        assertTrue("no answer", answered.await(5, SECONDS));

        service.stopService();
        cache.stopService();
        search.stopService();
        msdSearch.stopService();
        robot.stop();
    }

    /**
     * Tags every event with the search's name; only Online counts down the shared latch.
     */
    private static MSDSearchDevListener printer(final String by, final CountDownLatch found) {
        return new MSDSearchDevListener() {
            public void Online(String ip, int port, MSDSearchDevInfo info) {
                System.out.println(by + ": Online " + info.devUUID + " flag=" + info.flag + " name=" + info.devname
                        + " version=" + info.dvar + " at " + ip + ":" + port);
                found.countDown();
            }

            public void Update(String ip, int port, MSDSearchDevInfo info) {
                System.out.println(by + ": Update " + info.devname + " at " + ip + ":" + port);
            }

            public void Offline(String ip, int port, MSDSearchDevInfo info) {
                System.out.println(by + ": Offline " + info.devname + " at " + ip + ":" + port);
            }

            public void errmsg(String ip, int port, String msg, byte[] data, int len) {
                System.out.println(by + ": " + msg + " from " + ip + ":" + port);
            }
        };
    }
}
