/*
 * Discovers devices on the local network with empty probe datagrams and keeps a table of
 * responders. A socket joined to a multicast group sends probes to that group, to the Wi-Fi subnet
 * broadcast address and to each known device. A receiver thread decodes replies with HXNetProtocol
 * and adds or refreshes entries in onlineDevice. A monitor thread repeats the probes every 10 s
 * and marks entries offline after 21 s of silence. Listeners get Online, Update and Offline
 * callbacks, and the read/write lock guards the device table shared by these threads and callers.
 */
package zenlavo.msd;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import zenlavo.assist.HXStringUnit;
import zenlavo.base.HXNetProtocol;
import zenlavo.base.TzhBoolean;
import zenlavo.base.TzhNetFrame_Cmd;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchDev {
    /**
     * Run flag read by the receiver, monitor and quick-search threads; clearing it ends their
     * loops.
     */
    private volatile Boolean isStartSearchService = false;
    Boolean is_find = false;

    private Vector eventListener = new Vector();
    private TzhNetFrame_Cmd cmd = null;
    private TzhBoolean isOK = null;
    private MSDSearchDevInfo sdinfo = null;

    /**
     * Entries are only marked offline, never removed, except by clearSearchDev, so a returning
     * device reuses its entry.
     */
    private List<MSDSearchDevInfo> onlineDevice;
    private Context _cxt;

    /**
     * Multicast group and port; probes go to BC_PORT at every destination.
     */
    private static final String BC_IP = "228.0.0.8";
    private static final int BC_PORT = 12345;

    private int listenPort = 0;

    private static final int PACK_SIZE = 4096;

    private MulticastSocket sock;
    private InetAddress bcAddr;

    private ReadWriteLock lock = new ReentrantReadWriteLock();
    private Lock read = lock.readLock();
    private Lock write = lock.writeLock();

    /**
     * Starts at 0, so the monitor thread probes on its first pass.
     */
    private long lastSendTime;

    public SearchDev(Context cxt) throws SocketException {
        _cxt = cxt;
        sdinfo = new MSDSearchDevInfo();
        cmd = new TzhNetFrame_Cmd();
        isOK = new TzhBoolean();
        onlineDevice = new ArrayList<MSDSearchDevInfo>();
        isStartSearchService = false;
        // Port 0 lets the system choose the local port, so replies come back to an ephemeral port.
        startService(0);
    }

    public boolean startService() {
        return startService(0);
    }
    public boolean startService(int listernPort) {
        // Already running: the call does nothing and reports false, also when the port differs.
        if (isStartSearchService)
            return false;
        listenPort = listernPort;
        isStartSearchService = true;
        try {
            init();
        } catch (IOException e) {
            e.printStackTrace();
            // On socket setup failure the flag is cleared again and the socket closed, so
            // startService can be retried.
            stopService();
            return false;
        }

        Runnable th = new Runnable() {
            @Override
            public void run() {
                while (isStartSearchService) {
                    // Every 10 s the thread sends a burst of three probes 100 ms apart, in case
                    // single datagrams are lost.
                    if (isStartSearchService && System.currentTimeMillis() - lastSendTime > 10000) {
                        for (int i = 0; i < 3; i++) {
                            sendSearch();
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        lastSendTime = System.currentTimeMillis();
                    }
                    write.lock();
                    Iterator<MSDSearchDevInfo> it = onlineDevice.iterator();
                    while (it.hasNext()) {
                        MSDSearchDevInfo st = it.next();
                        // A device silent for over 21 s, more than two probe cycles, gets one
                        // Offline notification; isOnline false keeps it from repeating.
                        if (st.isOnline && System.currentTimeMillis() - st.lastSearchTime > 21000) {
                            notify_offline(st);
                            st.isOnline = false;
                        }
                    }
                    write.unlock();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        new Thread(th).start();
        quickSearch();
        return true;
    }

    public void stopService() {
        // The table is cleared before the flag drops, so stopping does not report the remaining
        // devices as offline.
        clearSearchDev();
        isStartSearchService = false;
        if (null != sock) {
            // Closing the socket makes a blocked receive in the receiver thread throw, so that
            // thread can see the cleared flag.
            sock.close();
            sock = null;
        }
        try {
            // Gives the worker threads a short time to leave their loops before the caller goes
            // on.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void clearSearchDev() {
        write.lock();
        onlineDevice.clear();
        write.unlock();
    }

    public void init() throws IOException {
        sock = new MulticastSocket(listenPort);
        bcAddr = InetAddress.getByName(BC_IP);
        sock.joinGroup(bcAddr);
        sock.setLoopbackMode(false);

        Runnable th_mult = new Runnable() {
            @Override
            public void run() {
                while (isStartSearchService) {
                    try {
                        // A new buffer for each datagram, and the data is cloned before handing it
                        // on, so parsed frames never share storage.
                        DatagramPacket inpack = new DatagramPacket(new byte[PACK_SIZE], PACK_SIZE);
                        if (null != sock) {
                            sock.receive(inpack);
                            int len = inpack.getLength();
                            if (len > 0) {
                                recvfromUDPData(inpack.getAddress().getHostAddress(), inpack.getPort(), inpack.getData().clone(), inpack.getLength());
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (sock != null) {
                            try {
                                sock.leaveGroup(bcAddr);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            sock.close();
                            sock = null;
                        }
                    }

                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        new Thread(th_mult).start();
    }


    private String getIP() {
        WifiManager wifiService = (WifiManager)_cxt.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiinfo = wifiService.getConnectionInfo();
        return intToIp(wifiinfo.getIpAddress());
    }
    /**
     * The Wi-Fi address int keeps the first octet in its low byte. Example: 0x1701A8C0 gives
     * 192.168.1.23.
     */
    private String intToIp(int i) {
        return (i & 0xFF ) + "." +
                ((i >> 8 ) & 0xFF) + "." +
                ((i >> 16 ) & 0xFF) + "." +
                ( i >> 24 & 0xFF);

    }

    public void sendSearch() {
        if (sock != null) {
            byte[] s = {};
            try {
                if (isStartSearchService) {
                    DatagramPacket outpack = new DatagramPacket(s, s.length, bcAddr, BC_PORT);
                    sock.send(outpack);

                    String hostAddress = getIP();
                    int k = hostAddress.lastIndexOf(".");
                    String ss = hostAddress.substring(0, k+1);
                    String iip = ss + "255";
                    InetAddress tmp2adr = InetAddress.getByName(iip);
                    DatagramPacket outpack1 = new DatagramPacket(s, s.length, tmp2adr, BC_PORT);
                    sock.send(outpack1);

                    read.lock();
                    // Copies the table under the read lock so the unicast probes below are sent
                    // without holding it.
                    List<MSDSearchDevInfo> devs = new ArrayList<MSDSearchDevInfo>(onlineDevice);
                    read.unlock();
                    // Known devices also get a unicast probe, so they can still be refreshed where
                    // multicast or broadcast is not delivered.
                    for(MSDSearchDevInfo minfo: devs) {
                        InetAddress tmpadr = InetAddress.getByName(minfo.fromIP);
                        outpack1 = new DatagramPacket(s, s.length, tmpadr, BC_PORT);
                        sock.send(outpack1);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a new list holding only online entries; the entry objects themselves are the shared
     * ones that later replies update.
     */
    public List<MSDSearchDevInfo> getDevList() {
        List<MSDSearchDevInfo> realOnlineDevice =  new ArrayList<MSDSearchDevInfo>();
        read.lock();
        for(MSDSearchDevInfo minfo: onlineDevice) {
            if (minfo.isOnline) {
                realOnlineDevice.add(minfo);
            }
        }
        read.unlock();
        return  realOnlineDevice;
    }

    /**
     * Fast discovery at start: a probe every 100 ms from now on. The timer cancels after the 31st
     * send, about 3 s, or as soon as the service stops.
     */
    public void quickSearch() {
        Timer tim = new Timer();
        TimerTask taskSend = new TimerTask() {
            int searchTime = 0;
            @Override
            public void run() {
                if (isStartSearchService) {
                    sendSearch();
                    searchTime++;
                    if (searchTime > 30)
                        tim.cancel();
                }
                else
                    tim.cancel();
            }
        };
        tim.schedule(taskSend, 0, 100);
    }

    /**
     * Every datagram, including replies, goes through the frame parser; only well-formed frames
     * with an empty flag field are considered.
     */
    public void recvfromUDPData(String fromIP, int port, byte[] buff, int len) {
        HXNetProtocol.hxNetGetFrame(buff,len,cmd,isOK);

        if (isOK.b && 0 ==cmd.flag.length) {
            int strNUM = 0;
            // The count of zero bytes in the parameter selects the reply format: two for UUID plus
            // JSON, three for flag, name and version. Other counts are ignored.
            for (int i = 0; i < cmd.parameter_len; i++) {
                if (0 == cmd.parameter[i]) {
                    strNUM++;
                }
            }

            switch(strNUM) {
                case 2:
                {
                    String devUUID = HXStringUnit.getStringByByteArray(cmd.parameter, 0, cmd.parameter_len);
                    // Each following string starts after the previous one's byte length plus its
                    // zero byte. Example: "ab\0{..}\0" puts the JSON at offset 3.
                    String json = HXStringUnit.getStringByByteArray(cmd.parameter, devUUID.getBytes().length+1, cmd.parameter_len);

                    addRows2(devUUID, json, fromIP, port);
                }
                    break;
                case 3:
                {
                    String flag = HXStringUnit.getStringByByteArray(cmd.parameter, 0, cmd.parameter_len);
                    String devname = HXStringUnit.getStringByByteArray(cmd.parameter, flag.getBytes().length+1, cmd.parameter_len);
                    // The third string's offset skips both earlier strings and their two
                    // terminators.
                    String dvar = HXStringUnit.getStringByByteArray(cmd.parameter, flag.getBytes().length + devname.getBytes().length + 2, cmd.parameter_len);

                    addRows(flag, devname, dvar, fromIP, port);
                }
                    break;
            }
        }
    }

    /**
     * Entries are keyed by sender IP and port. A known sender is refreshed, with Update sent only
     * if flag, name or version changed; an unknown sender gets a new entry and an Online
     * notification.
     */
    public void addRows(String flag, String devname, String dvar, String ip, int port) {
        sdinfo.empty();
        Boolean IsUpdate = false;
        read.lock();
        for(MSDSearchDevInfo p: onlineDevice) {
            if (p.fromIP.equals(ip) == true && p.port == port) {
                if( p.devname.equals(devname) == false) {
                    p.devname = devname;
                    IsUpdate = true;
                }

                if (p.flag.equals(flag) == false) {
                    p.flag = flag;
                    IsUpdate = true;
                }

                if (p.dvar.equals(dvar) == false) {
                    p.dvar = dvar;
                    IsUpdate = true;
                }

                // Refreshing the time and flag also brings back an entry marked offline, but only
                // Update, not Online, is sent, and only when a field changed.
                p.lastSearchTime = System.currentTimeMillis();
                p.isOnline = true;

                if (IsUpdate)
                    notify_update(p);
                read.unlock();
                return ;
            }
        }
        read.unlock();

        write.lock();
        MSDSearchDevInfo sdinfo = new MSDSearchDevInfo();
        sdinfo.isOnline = true;
        sdinfo.devUUID = "";
        sdinfo.flag = flag;
        sdinfo.devname = devname;
        sdinfo.dvar = dvar;
        sdinfo.fromIP = ip;
        sdinfo.port = port;
        sdinfo.lastSearchTime = System.currentTimeMillis();
        onlineDevice.add(sdinfo);
        write.unlock();
        // The Online notification comes after the write lock is released, so listener code runs
        // without holding the table lock.
        notify_online(sdinfo);
    }

    /**
     * Same as addRows, but the fields come from JSON keys f, n and v, and change is detected by
     * comparing the whole JSON text.
     */
    public void addRows2(String devUUID, String json, String ip, int port) {
        sdinfo.empty();

        JSONObject jsonObj = null;

        String flag = "";
        String devname = "";
        String dvar = "";
        try {
            jsonObj = new JSONObject(json);
            flag = jsonObj.getString("f");
            devname = jsonObj.getString("n");
            dvar = jsonObj.getString("v");
        } catch (JSONException e) {
            // On malformed JSON the parsing stops at the failing key; fields not read yet stay
            // empty strings, and the entry is still stored.
            e.printStackTrace();
        }

        Boolean IsUpdate = false;
        read.lock();
        for(MSDSearchDevInfo p: onlineDevice) {
            if (p.fromIP.equals(ip) == true && p.port == port) {
                if( p.json.equals(json) == false) {
                    p.devname = devname;
                    p.flag = flag;
                    p.dvar = dvar;
                    p.json = json;
                    IsUpdate = true;
                }

                p.isOnline = true;
                p.lastSearchTime = System.currentTimeMillis();

                if (IsUpdate)
                    notify_update(p);
                read.unlock();
                return ;
            }
        }
        read.unlock();

        write.lock();
        MSDSearchDevInfo sdinfo = new MSDSearchDevInfo();
        sdinfo.isOnline = true;
        sdinfo.devUUID = devUUID;
        sdinfo.flag = flag;
        sdinfo.devname = devname;
        sdinfo.dvar = dvar;
        sdinfo.fromIP = ip;
        sdinfo.port = port;
        sdinfo.json = json;
        sdinfo.lastSearchTime = System.currentTimeMillis();
        onlineDevice.add(sdinfo);
        write.unlock();
        notify_online(sdinfo);
    }

    /*
    * Listener Register
    * */
    public void addListener(MSDSearchDevListener listener) {
        eventListener.add(listener);
    }

    public void removeListener(MSDSearchDevListener listener) {
        eventListener.remove(listener);
    }

    /**
     * Callbacks run synchronously on the thread that found the change: the receiver thread for
     * Online and Update, the monitor thread for Offline.
     */
    private void notify_online(MSDSearchDevInfo info){
        Iterator it =  eventListener.iterator();
        while (it.hasNext()) {
            MSDSearchDevListener sl = (MSDSearchDevListener) it.next();
            sl.Online(info.fromIP, info.port, info);
        }
    }

    private void notify_update(MSDSearchDevInfo info){
        Iterator it =  eventListener.iterator();
        while (it.hasNext()) {
            MSDSearchDevListener sl = (MSDSearchDevListener) it.next();
            sl.Update(info.fromIP, info.port, info);
        }
    }

    private void notify_offline(MSDSearchDevInfo info){
        Iterator it =  eventListener.iterator();
        while (it.hasNext()) {
            MSDSearchDevListener sl = (MSDSearchDevListener) it.next();
            sl.Offline(info.fromIP, info.port, info);
        }
    }

}
