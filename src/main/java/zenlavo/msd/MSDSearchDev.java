/*
 * Discovers devices on the local network over UDP and keeps a list of them with an online flag.
 * Probes of the bytes FMSD go to the multicast group, to the .255 address of the Wi-Fi subnet and
 * to each known device, all on BC_PORT. A receive thread started by init passes each datagram to
 * recvfromUDPData, which accepts replies of RMSD, a UUID, a comma, JSON and a trailing zero byte;
 * msdDevAddRows then adds or updates the matching entry. A housekeeping thread resends probes
 * every 10 seconds and marks silent devices offline, and quickSearch sends a burst at start.
 * onlineDevice is guarded by a read/write lock, and listeners hear of online, update, offline and
 * malformed packets.
 */
package zenlavo.msd;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import zenlavo.assist.HXStringUnit;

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

public class MSDSearchDev  {


	/**
	 * Volatile flag read by the receive loop, the housekeeping loop and the quickSearch timer;
	 * clearing it ends all three.
	 */
	volatile Boolean isStartSearchService = false;
	Boolean is_find = false;
	private Vector eventListener = new Vector();
	MSDSearchDevInfo sdinfo = null ;
	/**
	 * Entries are never removed one by one: going offline only clears isOnline, and only
	 * clearSearchDev empties the list.
	 */
	private List<MSDSearchDevInfo> onlineDevice ;
	
	private static final String BC_IP = "228.0.0.8";// 广播的IP
	private static final int BC_PORT = 2288;// 广播的目的端口
	/**
	 * 0 lets MulticastSocket bind any free local port.
	 */
	private int  listenPort = 0 ;// 本地监听端口

	/**
	 * Receive buffer size; longer datagrams are cut to this many bytes.
	 */
	private static final int PACK_SIZE = 4096;
	
	private MulticastSocket sock;


	private InetAddress bcAddr;// 广播地址对象

	private ReadWriteLock lock = new ReentrantReadWriteLock(); 
	private Lock read = lock.readLock();
	private Lock write = lock.writeLock();
	/**
	 * Starts at 0, so the first housekeeping pass probes at once.
	 */
	private long lastSendTime;
	
	private Context _cxt;
	
	public MSDSearchDev(Context cxt) throws SocketException {

		_cxt = cxt;
		sdinfo = new MSDSearchDevInfo();
		onlineDevice = new ArrayList<MSDSearchDevInfo>();
		isStartSearchService = false;
		// Starts listening at construction; later startService calls return false while the
		// service runs.
		startService(0);

	}			

	public boolean startService(){
		return startService(0);
	}
	
	/**
	 * Returns false if already running or if socket setup fails; on failure stopService resets the
	 * flag so a later call can retry.
	 */
	public boolean startService(int listernPort) {

		if (isStartSearchService)
			return false;
		
		this.listenPort = listernPort ;
		// Set before init because the receive thread started there loops only while this flag is
		// true.
		isStartSearchService = true;
		try {
			init();
		} catch (IOException e) {
			e.printStackTrace();
			stopService();
			return false;
		}

		Runnable th = new Runnable() {
			public void run() {
				while (isStartSearchService) {
					// Every 10 s it sends three probes 100 ms apart to cover lost datagrams.
					if (isStartSearchService && System.currentTimeMillis() - lastSendTime > 10*1000) {
						for (int i=0; i<3; ++i) {
							sendSearch();
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
						lastSendTime = System.currentTimeMillis();
					}
					
					// A device silent for more than 21,000 ms is marked offline: last reply at t=0
					// and a pass at t=21,500 reports Offline once, since isOnline is cleared.
					// Offline listeners run here, with the write lock held.
					write.lock();
					Iterator it = onlineDevice.iterator();
					while (it.hasNext()) {
						MSDSearchDevInfo st = (MSDSearchDevInfo) it.next();
						if (st.isOnline && System.currentTimeMillis() - st.lastSearchTime > 21*1000) {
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

	/**
	 * Closing the socket makes a blocked receive fail; sock is already null then, so the receive
	 * thread skips leaveGroup. The housekeeping thread may still be in its 1 s sleep when this
	 * returns.
	 */
	public void stopService() {
		clearSearchDev();
		isStartSearchService = false;
		if (null != sock) {
			sock.close();
			sock = null;
		}
		try {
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
			public void run() {

				while (isStartSearchService) {
					try {
						// A fresh buffer per receive, and the data is cloned before handing it on.
						DatagramPacket inpack = new DatagramPacket(new byte[PACK_SIZE],PACK_SIZE);
						if (null != sock) {
							sock.receive(inpack);	
							int len = inpack.getLength();
							if( len > 0 )
								recvfromUDPData(inpack.getAddress().getHostAddress(), inpack.getPort(),
										inpack.getData().clone(), inpack.getLength());
						}
					} catch (IOException e) {
						// After an I/O error the socket is closed and left null, so this loop only
						// sleeps and sendSearch sends nothing until init runs again.
						e.printStackTrace();
						if( sock != null) {
							try {
								sock.leaveGroup(bcAddr);
							}catch(Exception ee){
								ee.printStackTrace();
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
		WifiManager wifiService = (WifiManager) _cxt
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiinfo = wifiService.getConnectionInfo();
		return intToIp(wifiinfo.getIpAddress());
	}

	/**
	 * The Wi-Fi address holds its first octet in the low byte: 0x0501A8C0 gives 192.168.1.5.
	 */
	private String intToIp(int i) {

		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
				+ "." + (i >> 24 & 0xFF);
	}

	/**
	 * 
	 * 发送搜索设备的广播。
	 */
	public void sendSearch() {
		if (sock != null) {
			byte s[] = { 'F', 'M', 'S', 'D' };
			try {
				if (isStartSearchService) {

					DatagramPacket outpack = new DatagramPacket(s, s.length,
							bcAddr, BC_PORT);
					sock.send(outpack);

					// 尝试直接广播一次
					String hostAddress = getIP();
					int k = hostAddress.lastIndexOf(".");
					String ss  = hostAddress.substring(0, k+1);
					String iip = ss + "255";
					InetAddress tmp2adr = InetAddress.getByName(iip);

					DatagramPacket outpack1 = new DatagramPacket(s, s.length,
							tmp2adr, BC_PORT);
					sock.send(outpack1);

					// 对已经在线的在设备，逐个发送。
					read.lock();
					// Copies the list under the read lock so the sends below run without holding
					// it; any IOException skips the remaining sends of this call.
					List<MSDSearchDevInfo> devs = new ArrayList<MSDSearchDevInfo>(onlineDevice);
					read.unlock();
					for (MSDSearchDevInfo minfo : devs) {
						 InetAddress minetAddr = InetAddress.getByName(minfo.fromIP);
						 DatagramPacket moutpack1 = new DatagramPacket(s, s.length,
						 minetAddr, BC_PORT);
						 sock.send(moutpack1);
					}
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		}

	}

	
	/**
	 * Returns a new list holding only online entries; the entries are the stored objects, so later
	 * replies can still change their fields.
	 */
	public List<MSDSearchDevInfo> getDevList(){
		List<MSDSearchDevInfo> realOnlineDevice = new ArrayList<MSDSearchDevInfo>();
		read.lock();
		Iterator it = onlineDevice.iterator();
		while (it.hasNext()) {
			MSDSearchDevInfo minfo = (MSDSearchDevInfo) it.next();
			if( minfo.isOnline )
				realOnlineDevice.add(minfo);
		}
		read.unlock();
		return realOnlineDevice;
	}
	
	/**
	 * Sends at once, then every 200 ms on the timer's own thread; after the 31st send searchTime
	 * is 31 > 30 and the timer stops, about 6 seconds in. It also stops early if the service is
	 * stopped.
	 */
	public void quickSearch() {

		Timer tim = new Timer(); // 线程定时器。一般也可以简单的线程 +
									// sleep()//with While(true)

		TimerTask taskSend = new TimerTask() {

			int searchTime = 0;
			public void run() {
				if (isStartSearchService) {
					sendSearch();

					searchTime++;
					if (searchTime > 30)
						tim.cancel();
				} else
					tim.cancel();

			}
		};

		tim.schedule(taskSend, 0, 200);
	}

	/**
	 * A reply needs at least 4 bytes, len within buff, the header RMSD and a zero last byte. The
	 * text after the header is split at the first comma only, so the UUID comes before it and the
	 * JSON keeps its own commas; every failed check reports the same error message.
	 */
	public void recvfromUDPData(String fromIP, int port, byte[] buff, int len) {
		if (len >= 4 && len <= buff.length &&
			buff[0] == 'R' && 
			buff[1] == 'M' && 
			buff[2] == 'S' && 
			buff[3] == 'D'	) {
			if( 0 == buff[len-1]) {
				String	searchDevMsg  = HXStringUnit.getStringByByteArray(buff,4,len);
				String [] smsg = searchDevMsg.split(",",2);
				if( smsg.length < 2 ) {
					notify_errmsg(fromIP,port,"search data format error",buff,len);
					return;
				}
				msdDevAddRows(smsg[0], smsg[1], fromIP , port);
			}else
				notify_errmsg(fromIP,port,"search data format error",buff,len);
		} else
			notify_errmsg(fromIP,port,"search data format error",buff,len);
	}

	/**
	 * Keys f, n and v must all be present; a missing one throws JSONException and the reply is
	 * dropped. A device is matched by IP and port: a new UUID or changed JSON updates the entry
	 * and fires Update. Coming back online with unchanged data refreshes the time without
	 * notifying.
	 */
	public void msdDevAddRows(String devUUID, String json, String ip, int port) 
	{ 
		JSONObject jsonObj=null;
		String flag="";
		String devname="";
		String dvar="";
		
		// Clears the sdinfo field; the entry added below is a separate local object of the same
		// name.
		sdinfo.empty();
		
		try {
			jsonObj = new JSONObject( json ); 
			flag = jsonObj.getString("f");
			devname = jsonObj.getString("n");
			dvar = jsonObj.getString("v");
			
			Boolean isUpdate = false ;
			
			read.lock();
			for (MSDSearchDevInfo p : onlineDevice) {
				if( p.fromIP.equals(ip) &&
					p.port == port ){
					if(!p.devUUID.equals(devUUID) ){
						p.devUUID = devUUID ;
						isUpdate = true;
					}
					if(!p.json.equals(json) ){
						p.devname = devname ;
						p.flag = flag ;
						p.dvar = dvar ;
						p.json = json ;
						isUpdate = true ;
					}
									
					p.isOnline = true ;
					p.lastSearchTime = System.currentTimeMillis();
					if( isUpdate )
						notify_update(p);
					read.unlock();
					return ;
				}
			}
			read.unlock();
			
			// Unknown IP and port: a new online entry is appended under the write lock, and Online
			// is fired after the lock is released.
			write.lock();
			MSDSearchDevInfo sdinfo = new MSDSearchDevInfo();
			sdinfo.isOnline = true ;
			sdinfo.devUUID = devUUID ;
			sdinfo.flag = flag ;
			sdinfo.devname = devname ;
			sdinfo.dvar =dvar ;
			sdinfo.fromIP = ip ;
			sdinfo.port = port ;
			sdinfo.json = json ;
			sdinfo.lastSearchTime = System.currentTimeMillis();
			onlineDevice.add(sdinfo);
			write.unlock();

			notify_online(sdinfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	} 
	
	   public void addListener(MSDSearchDevListener listener) { 
	        eventListener.add(listener); 
	       
	    } 
	    public void removeListener(MSDSearchDevListener listener) { 
	        eventListener.remove(listener); 
	    }
	    
       /**
        * Callbacks run on the calling thread: Online and Update on the receive thread, Offline on
        * the housekeeping thread.
        */
       private void notify_online(final MSDSearchDevInfo info) { 

           Iterator iterator = eventListener.iterator(); 
           while (iterator.hasNext()) { 
               MSDSearchDevListener sl = (MSDSearchDevListener)iterator.next(); 
               sl.Online(info.fromIP,info.port,info);
           } 
       } 
       private void notify_update(final MSDSearchDevInfo info) { 

           Iterator iterator = eventListener.iterator(); 
           while (iterator.hasNext()) { 
               MSDSearchDevListener sl = (MSDSearchDevListener)iterator.next(); 
               sl.Update(info.fromIP,info.port,info);
           } 
       } 
       private void notify_offline(final MSDSearchDevInfo info) { 

           Iterator iterator = eventListener.iterator(); 
           while (iterator.hasNext()) { 
               MSDSearchDevListener sl = (MSDSearchDevListener)iterator.next(); 
               sl.Offline(info.fromIP,info.port,info);
           } 
       } 
       /**
        * Hands listeners the raw datagram and its length so they can inspect the rejected bytes.
        */
       private void notify_errmsg(final String fromIP , final int port, final String msg,final byte[] data,final int datalen) { 

           Iterator iterator = eventListener.iterator(); 
           while (iterator.hasNext()) { 
               MSDSearchDevListener sl = (MSDSearchDevListener)iterator.next(); 
               sl.errmsg(fromIP, port, msg, data, datalen);
           } 
       } 
}
