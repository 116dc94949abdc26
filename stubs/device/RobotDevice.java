/*
 * Stand-in for a robot device on the Wi-Fi LAN, which can't be had here.
 * It answers MSDSearchDev's "FMSD" on 228.0.0.8:2288 and SearchDev's probe on
 * 228.0.0.8:12345 from a socket of its own, where it also takes "MUDP" commands:
 * each is acknowledged with "SUDP" and its data sent back as one HXNetProtocol frame.
 */
package device;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class RobotDevice {
    private static final String BC_IP = "228.0.0.8";

    private final String devUUID;
    private final String json;
    private final DatagramSocket sock;
    private final MulticastSocket msdSock;
    private final MulticastSocket searchSock;
    private volatile boolean isRuning = true;

    public RobotDevice(String devUUID, String flag, String devname, String dvar) throws IOException, JSONException {
        this.devUUID = devUUID;
        json = new JSONObject().put("f", flag).put("n", devname).put("v", dvar).toString();
        sock = new DatagramSocket(0);
        msdSock = join(2288);
        searchSock = join(12345);
        serve(sock);
        serve(msdSock);
        serve(searchSock);
    }

    public int getPort() {
        return sock.getLocalPort();
    }

    public void stop() {
        isRuning = false;
        sock.close();
        msdSock.close();
        searchSock.close();
    }

    /* HXNetProtocol's layout: "HX", flag length, flag, parameter length (2 bytes), parameter, sum. */
    public static byte[] frame(byte[] flag, byte[] parameter) {
        byte[] f = new byte[flag.length + parameter.length + 6];
        f[0] = 0x48;
        f[1] = 0x58;
        f[2] = (byte) flag.length;
        System.arraycopy(flag, 0, f, 3, flag.length);
        int p = 3 + flag.length;
        f[p] = (byte) (parameter.length >> 8);
        f[p + 1] = (byte) parameter.length;
        System.arraycopy(parameter, 0, f, p + 2, parameter.length);
        for (int k = 0; k < f.length - 1; k++)
            f[f.length - 1] += f[k];
        return f;
    }

    private static MulticastSocket join(int port) throws IOException {
        MulticastSocket s = new MulticastSocket(port);
        s.joinGroup(InetAddress.getByName(BC_IP));
        return s;
    }

    private void serve(final DatagramSocket s) {
        Runnable th = new Runnable() {
            @Override
            public void run() {
                while (isRuning) {
                    try {
                        DatagramPacket inpack = new DatagramPacket(new byte[4096], 4096);
                        s.receive(inpack);
                        answer(s, Arrays.copyOf(inpack.getData(), inpack.getLength()), inpack.getSocketAddress());
                    } catch (IOException e) {
                        if (isRuning)
                            e.printStackTrace();
                    }
                }
            }
        };
        new Thread(th).start();
    }

    private void answer(DatagramSocket s, byte[] d, SocketAddress asker) throws IOException {
        String head = new String(d, 0, Math.min(4, d.length));
        if (s == searchSock) {
            send(frame(new byte[0], (devUUID + "\0" + json + "\0").getBytes()), asker);
        } else if (s == msdSock && head.equals("FMSD")) {
            send(("RMSD" + devUUID + "," + json + "\0").getBytes(), asker);
        } else if (s == sock && head.equals("MUDP") && d.length >= 6) {
            send(new byte[] {0x53, 0x55, 0x44, 0x50, d[4], d[5]}, asker);
            send(frame(new byte[0], Arrays.copyOfRange(d, 6, d.length)), asker);
        }
    }

    private void send(byte[] data, SocketAddress to) throws IOException {
        sock.send(new DatagramPacket(data, data.length, to));
    }
}
