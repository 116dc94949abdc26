/*
 * Provides acknowledged UDP delivery over MSDNetUdp, with a retransmission thread and listener
 * callbacks. sendMSUDP queues a framed packet, and servThread resends the head of the queue until
 * an acknowledgement arrives or it times out. udpDelegate handles incoming datagrams. It clears
 * acknowledged packets, answers MUDP packets with an acknowledgement, and passes other data to
 * listeners. The write lock guards the queue and the receive-side fields, which are shared between
 * callers, the receive callback and the sender thread.
 */
package zenlavo.msd;

import android.util.Log;

import zenlavo.assist.HXNumberTrByte;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MSDService {
    /**
     * Milliseconds a queued packet may stay unacknowledged, counted from its initPacketTime,
     * before servThread drops it with error 100.
     */
    int reSendKeepTime = 3000;
    /**
     * Minimum gap in milliseconds between two sends of the same queued packet, so with a 10 ms
     * loop the head is resent about every 60 ms.
     */
    int reSendDelay = 50;
    volatile boolean isThreadRuning = false;

    private Vector eventListener = new Vector();
    /**
     * Pending outgoing packets in send order; only the first element is ever transmitted or
     * expired by servThread.
     */
    List<MSDPacket> listMSDData = new ArrayList<MSDPacket>();

    ReadWriteLock lock = new ReentrantReadWriteLock();
    Lock read = lock.readLock();
    Lock write = lock.writeLock();

    MSDNetUdp m_udp = null;

    /**
     * Id for the next outgoing MUDP packet; the constructor seeds it in 0..99 and each sendMSUDP
     * increments it.
     */
    short _msudp_id = 0;
    String recvMSip = null;
    int recvMSport = 0;
    /**
     * Id of the last MUDP packet delivered to listeners, used to suppress retransmitted copies;
     * only one id is kept, whatever the sender.
     */
    short recvMSpackID = 0xFF;

    public MSDService(int listernPort) throws SocketException {
        try {
            m_udp = new MSDNetUdp(listernPort);
            m_udp.addListener(udpDelegate);
            // Random start id so packet ids from a new instance are less likely to match ids a
            // peer has just seen.
            _msudp_id = (short)(Math.abs(new Random().nextInt())%100);
        } catch (SocketException e) {
            e.printStackTrace();
            // Listeners are notified with code 101 before the exception is rethrown, though only
            // listeners already registered at this point can receive it.
            this.notify_err(101, "init udp fail",null);
            throw e;
        }
        startService();
    }

    public void startService() {
        if (true == isThreadRuning) {
            return;
        }
        // The flag is set before the thread starts, so a second call returns at once and no second
        // sender thread is created.
        isThreadRuning = true;
        new Thread(servThread).start();
    }

    public void stopService() {
        // Only clears the flag; servThread leaves its loop within one 10 ms pass and queued
        // packets stay in the list.
        isThreadRuning = false;
    }

    public void sendDUDP(final byte[] data, final String host_or_ipv4, int port, String devname) {
        String[] astr = new String[1];
        astr[0] = devname;
        sendDUDP(data, host_or_ipv4, port, astr);
    }

    public void sendto(final byte[] data, final String host_or_ipv4, int port) {
        m_udp.sendTo(host_or_ipv4, port, data, data.length);
    }

    public void sendDUDP(final byte[] data, final String host_or_ipv4, int port, String[] aryDevname) {

        int n = 0;
        String dstStr = "";
        // Joins the device names with commas, e.g. {"a","b"} gives "a,b"; an empty array gives "".
        for(String s : aryDevname) {
            n++;
            if (aryDevname.length != n)
                dstStr += s +",";
            else
                dstStr += s;
        }

        // Frame is a four-byte marker, the name bytes, one zero terminator, then the payload; 1024
        // extra bytes leave room for the marker and names, sent once with no acknowledgement.
        byte[] dstbuf = new byte[1024+data.length];
        int sendlen = 0;
        System.arraycopy(new byte[] {0x44, 0x55, 0x44, 0x50}, 0, dstbuf, sendlen, 4);
        sendlen += 4;

        byte[] dnb = dstStr.getBytes();
        System.arraycopy(dnb, 0, dstbuf, sendlen, dnb.length);
        sendlen += dnb.length;

        System.arraycopy(new byte[] {0}, 0, dstbuf, sendlen, 1);
        sendlen += 1;

        System.arraycopy(data, 0, dstbuf, sendlen, data.length);
        sendlen += data.length;

        m_udp.sendTo(host_or_ipv4, port, dstbuf, sendlen);
    }

    public int sendMSUDP(final byte[] data, final String host_or_ipv4, int port) {
        write.lock();
        // Frame is a four-byte MUDP marker, the two-byte packet id, then the payload; it is only
        // queued here and servThread does the sending.
        byte[] dstbuf = new byte[6+data.length];
        int sendlen = 0;
        System.arraycopy(new byte[] {0x4d, 0x55, 0x44, 0x50}, 0, dstbuf, sendlen, 4);
        sendlen += 4;

        byte[] ranid = HXNumberTrByte.shortToByte(_msudp_id);
        System.arraycopy(ranid, 0, dstbuf, sendlen, 2);
        sendlen += 2;

        System.arraycopy(data, 0, dstbuf, sendlen, data.length);
        sendlen += data.length;

        MSDPacket packet = new MSDPacket(_msudp_id, host_or_ipv4, port, dstbuf);
        listMSDData.add(packet);
        _msudp_id++;
        write.unlock();
        // Callers can match this id against the packet later passed to send_cb or err.
        return packet.packetID;
    }

    MSDNetUdpDelegate udpDelegate = new MSDNetUdpDelegate() {
        @Override
        public void recvfrom(final String fromIP, int port, byte[] buff, int len) {
            write.lock();
            try {
                // Acknowledgement branch: a reply carrying the two-byte id of a queued packet,
                // compared together with the sender's IP and port.
                if (len >= 6 && buff.length >= len && 0x53 == buff[0] && 0x55 == buff[1] && 0x44 == buff[2] && 0x50 == buff[3]) {//SUDP 客户端收到 SUDP
                    byte[] rmbyt = new byte[2];
                    System.arraycopy(buff, 4, rmbyt, 0, rmbyt.length);
                    short rmid = HXNumberTrByte.byteToShort(rmbyt);

                    Iterator<MSDPacket> it = listMSDData.iterator();
                    while(it.hasNext()) {
                        MSDPacket st = it.next();
                        if (st.ip.equals(fromIP) == true && st.port == port && st.packetID == rmid) {
                            notify_send_reback(st);
                            it.remove();

                            Log.d("MSDService", ""+st.packetID);
                            // After an acknowledgement, every remaining packet gets a fresh
                            // timeout window. Example: a packet queued 2900 ms ago now has the
                            // full 3000 ms again.
                            long tmpTime = System.currentTimeMillis();
                            for(MSDPacket p: listMSDData) {
                                p.initPacketTime = tmpTime;
                            }
                        }
                    }
                }
                else if (len >= 6 && buff.length >= len && 0x4d == buff[0] && 0x55 == buff[1] && 0x44 == buff[2] && 0x50 == buff[3]) { //MUDP 服务端收到 MUDP
                    // Receiving side of an MUDP packet: bytes 4..5 hold the id that is echoed back
                    // in a six-byte acknowledgement.
                    byte[] rmbyt = new byte[2];
                    System.arraycopy(buff, 4, rmbyt, 0, rmbyt.length);
                    byte[] dstbuf = new byte[6];
                    int sendlen = 0;
                    System.arraycopy(new byte[] {0x53, 0x55, 0x44, 0x50}, 0, dstbuf, sendlen, 4);
                    sendlen += 4;

                    System.arraycopy(rmbyt, 0, dstbuf, sendlen, 2);
                    sendlen += 2;
                    // The acknowledgement is sent for every copy, including duplicates, so a
                    // sender whose first acknowledgement was lost still stops resending.
                    m_udp.sendTo(fromIP, port, dstbuf);


                    short rmid = HXNumberTrByte.byteToShort(rmbyt);
                    // A retransmission carries the same id as the previous packet and is
                    // acknowledged but not delivered again; the payload handed on excludes the
                    // six-byte header.
                    if (recvMSpackID != rmid) {
                        byte[] adat = new byte[len-6];
                        System.arraycopy(buff,6 ,adat, 0, adat.length);
                        notify_recvfrom( adat, adat.length, fromIP, port);

                        recvMSip = fromIP;
                        recvMSport = port;
                        recvMSpackID = rmid;
                    }
                }
                else
                    notify_recvfrom( buff,  len,  fromIP,  port);
            } finally {
                write.unlock();
            }
        }

    };

    public Runnable servThread = new Runnable() {
        @Override
        public void run() {
            try {
                System.out.println("MSDService Start to send");
                // The queue is examined once per 10 ms pass, and each pass handles only the head
                // packet, which keeps delivery in queue order.
                synchronized (listMSDData) {
                    while (true == isThreadRuning) {
                        read.lock();
                        try {
                            Iterator<MSDPacket> it = listMSDData.iterator();
                            if (it.hasNext()) {
                                long tmpTime = System.currentTimeMillis();

                                MSDPacket dp = it.next();
                                // An expired head packet is reported with code 100 and removed,
                                // and the remaining packets' timers restart from now, as on
                                // acknowledgement.
                                if (tmpTime - dp.initPacketTime > reSendKeepTime) {
                                    notify_err(100, "timeout packet remove",dp);
                                    Log.d("MSDService", ""+dp.packetID);
                                    it.remove();

                                    for(MSDPacket p: listMSDData) {
                                        p.initPacketTime = tmpTime;
                                    }
                                } else if (tmpTime - dp.sendPacketLastTime > reSendDelay) {
                                    // Recording the send time before sending keeps the next resend
                                    // at least reSendDelay away.
                                    dp.sendPacketLastTime = tmpTime;
                                    m_udp.sendTo(dp.ip, dp.port, dp.data);
                                    Log.d("MSDService", ""+dp.packetID + " time="+(tmpTime - dp.initPacketTime)+"");
                                }
                            }
                        } finally {
                            read.unlock();
                        }
                        Thread.sleep(10);
                    }
                }
            } catch (final Throwable t) {
                t.printStackTrace();
            }
        }
    };

    /**
     * 添加监听器
     * @param listener 监听器。
     */
    public void addListener(MSDListener listener) {
        eventListener.add(listener);
    }

    /**
     * 删除监听器
     * @param listener 监听器
     */
    public void removeListener(MSDListener listener) {
        eventListener.remove(listener);
    }

    /**
     * Listeners are called synchronously on the calling thread, which here can be the caller, the
     * UDP receive callback or servThread.
     */
    private void notify_err(int code, String status, MSDPacket packet){
        Iterator it =  eventListener.iterator();
        while (it.hasNext()) {
            MSDListener sl = (MSDListener) it.next();
            sl.err(code, status, packet);
        }
    }

    private void notify_recvfrom( byte[] buff, int len, String ipv4, int port){
        Iterator it =  eventListener.iterator();
        while (it.hasNext()) {
            MSDListener sl = (MSDListener) it.next();
            sl.recvfrom(buff, len, ipv4, port);
        }
    }

    private void notify_send_reback( MSDPacket packet) {
        Iterator it =  eventListener.iterator();
        while (it.hasNext()) {
            MSDListener sl = (MSDListener) it.next();
            sl.send_cb(packet);
        }
    }


}
