/*
 * Wraps one UDP socket bound to the given port and spreads its input to listeners. The constructor
 * binds the socket, so a port in use throws SocketException. It then starts a thread that blocks
 * in receive and hands each datagram to every MSDNetUdpDelegate in the order they were added.
 * sendTo writes from the same socket, so peers see the bound port as the sender and can reply to
 * it.
 */
package zenlavo.msd;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Iterator;
import java.util.Vector;

public class MSDNetUdp {
    private static final int PACK_SIZE = 4096;

    private Vector eventListener = new Vector();
    private DatagramSocket sock;

    public MSDNetUdp(int port) throws SocketException {
        sock = new DatagramSocket(port);

        Runnable th_recv = new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // A fresh buffer per datagram, plus the clone below, gives each listener
                        // its own array. DatagramSocket cuts longer datagrams to 4096 bytes.
                        DatagramPacket inpack = new DatagramPacket(new byte[PACK_SIZE], PACK_SIZE);
                        sock.receive(inpack);
                        // Listeners get the whole 4096-byte copy, so they must read only the first
                        // len bytes.
                        notify_recvfrom(inpack.getAddress().getHostAddress(), inpack.getPort(), inpack.getData().clone(), inpack.getLength());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        new Thread(th_recv).start();
    }

    public void addListener(MSDNetUdpDelegate listener) {
        eventListener.add(listener);
    }

    /**
     * Failures, including an unknown host name, are printed and never reach the caller.
     */
    public void sendTo(String host, int port, byte[] data, int len) {
        try {
            sock.send(new DatagramPacket(data, len, InetAddress.getByName(host), port));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendTo(String host, int port, byte[] data) {
        sendTo(host, port, data, data.length);
    }

    private void notify_recvfrom(String ip, int port, byte[] buff, int len) {
        Iterator it = eventListener.iterator();
        while (it.hasNext()) {
            MSDNetUdpDelegate sl = (MSDNetUdpDelegate) it.next();
            sl.recvfrom(ip, port, buff, len);
        }
    }
}
