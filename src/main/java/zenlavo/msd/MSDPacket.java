/*
 * Record of one outgoing datagram: its ID, destination, bytes, and two times in epoch
 * milliseconds.
 */
package zenlavo.msd;

public class MSDPacket {
    public short packetID;
    public String ip;
    public int port;
    public byte[] data;
    public long initPacketTime;
    public long sendPacketLastTime;

    public MSDPacket(short id, String ip, int port, byte[] data) {
        this.packetID = id;
        this.ip = ip;
        this.port = port;
        this.data = data;
        // The constructor sets only initPacketTime; sendPacketLastTime is left at 0.
        this.initPacketTime = System.currentTimeMillis();
    }
}
