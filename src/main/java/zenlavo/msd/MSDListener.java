/*
 * Callbacks for a failed send, received data, and an acknowledged packet.
 */
package zenlavo.msd;

public interface MSDListener {
    void err(int code, String status, MSDPacket packet);

    void recvfrom(byte[] buff, int len, String ip, int port);

    void send_cb(MSDPacket packet);
}
