/*
 * Buffers raw bytes per channel and turns them into frames for registered listeners; a channel is
 * a LAN peer keyed "ip:port" or a cloud device keyed by its UUID. The recvCache overloads append
 * incoming bytes to the channel's buffer and refresh its timestamp. A worker thread started by the
 * constructor calls proc_thread about every 10 ms. Each pass asks HXNetProtocol.hxNetGetFrame for
 * at most one frame per channel, notifies listeners when one is produced, drops the consumed
 * prefix, then evicts channels idle for over 10 seconds. Appends and trims synchronize on this
 * instance.
 */
package zenlavo.cacahe;

import android.util.Log;

import zenlavo.base.HXNetProtocol;
import zenlavo.base.TzhBoolean;
import zenlavo.base.TzhNetFrame_Cmd;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class HxNetCacheCtrl {

	/**
	 * Output objects reused for every parse: doHxNetData reads the ok flag after each
	 * hxNetGetFrame call, and this same command object is handed to listeners every time.
	 */
	TzhNetFrame_Cmd hxNetCmd = new TzhNetFrame_Cmd() ;
	TzhBoolean hxNetIsGetCmdOk = new TzhBoolean();
	/**
	 * One buffer per channel; LAN and cloud entries share this map, so UUID keys and "ip:port"
	 * keys sit side by side.
	 */
	ConcurrentHashMap<String, HxNetCacheData> lstDevData = new ConcurrentHashMap<String, HxNetCacheData>();
	
	/**
	 * Holds HxNetCacheDelegate objects; Vector's add and remove are synchronized, so listeners can
	 * be registered from any thread.
	 */
	private Vector eventListener = new Vector();
	
	public HxNetCacheCtrl(){
		isRuningProcThead = false;
		startService();
	}
	
	public void addListener(HxNetCacheDelegate listener) {
		eventListener.add(listener);	
	}
	public void removeListener(HxNetCacheDelegate listener) {
		eventListener.remove(listener);		
	}
	
	
	/**
	 * Listeners run on the worker thread. LAN entries call the address-and-port callback and YUN
	 * entries call the UUID callback; any other source type reaches no listener.
	 */
	private void recvfrom_noify(final TzhNetFrame_Cmd frame, final HxNetCacheSrcType st, String devUUID,final String fromIP, final int port){
        Iterator iterator = eventListener.iterator();
        while (iterator.hasNext()) {
        	HxNetCacheDelegate sl = (HxNetCacheDelegate) iterator.next();
        	if( HxNetCacheSrcType.LAN == st )
        		sl.HxNetDataRecv(frame, fromIP, port);
        	else if( HxNetCacheSrcType.YUN == st )
        		sl.HxNetDataRecv(frame, devUUID);
        } 
	}	
	/**
	 * Volatile so the worker loop sees stopService's write; it also keeps startService from
	 * spawning a second worker while one is running.
	 */
	volatile boolean isRuningProcThead;
	
	public void startService()
	{
		if( true == isRuningProcThead )
			return;
		isRuningProcThead = true;

		Runnable th = new Runnable()
		{
			public void run() {

				// Exceptions are printed and the loop goes on; after stopService the loop ends
				// only once the current pass has finished.
				while (isRuningProcThead) {
					try {

						proc_thread();
						Thread.sleep(10);

					} catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					System.gc();
				}
			}
		};

		new Thread(th).start();

	}
	
	public void stopService(){
		isRuningProcThead = false;
		
	}
	/**
	 * Parses once per channel per pass, so a buffer holding several frames yields one frame per
	 * roughly 10 ms cycle.
	 */
	public void proc_thread() throws IOException{
		for (Entry<String, HxNetCacheData> entry : lstDevData.entrySet()) {
			int dellen = 0;
			HxNetCacheData hxc = lstDevData.get(entry.getKey());
			byte[] data = hxc.data;
			{
				if( null == data || data.length <= 0)
					continue;
				// The return value is taken as the count of leading bytes consumed; 0 keeps the
				// whole buffer, copied into a fresh array below.
				dellen = doHxNetData(hxc.ip,hxc.port ,hxc.srcType, hxc.devUUID,data,data.length);
				synchronized (this) {
					// Reads hxc.data again under the lock because recvCache may have swapped in a
					// longer array during parsing. Example: 8 bytes parsed, 6 consumed and 3
					// appended meanwhile gives 11 - 6 = 5 bytes kept, copied from offset 6.
					int nssda_len = hxc.data.length-dellen ;
					if( nssda_len > 0 )
					{
						byte[] nssda = new byte[nssda_len];
						System.arraycopy(hxc.data, dellen, nssda, 0, nssda_len);
						hxc.data = nssda;	
					}
					else
						hxc.data = new byte[0];
				}
			}
		}

		// Idleness counts from the last append, not the last parse. A channel is dropped once more
		// than 10,000 ms pass without new bytes, even with unparsed data left; at exactly 10,000
		// ms it is kept.
		long tmpTime = System.currentTimeMillis();
		synchronized (this) {
			Iterator<Entry<String, HxNetCacheData>> it = lstDevData.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, HxNetCacheData> entry = it.next();
				HxNetCacheData pt = entry.getValue();
				if( tmpTime - pt.lastKeepPacketTime  > 10*1000 ){
					Log.v("HxNetCacheCtrl", "释放通道 key="+entry.getKey());
				   it.remove();
				}
			}
		}
	}
	int doHxNetData(String ipv4, int port,
			HxNetCacheSrcType st, String devUUID, byte[] buf, int len) {
		
		int tmp = HXNetProtocol.hxNetGetFrame(buf,len,hxNetCmd,hxNetIsGetCmdOk);

		if (hxNetIsGetCmdOk.b) {
			recvfrom_noify(hxNetCmd,st,devUUID,ipv4,port);
		}
		return tmp;
	}

	public synchronized void recvCache(byte[] buff ,int dalen ,String ipv4 ,int port ){
	
		final String key = ipv4 + ":" + port;
		if (dalen > 0) {
			//添加数据
			HxNetCacheData apbyte = lstDevData.get(key);
			if( null != apbyte ){
				int nlenght = apbyte.data.length+dalen;
				byte[] tmpf2 = new byte[nlenght];
				System.arraycopy(apbyte.data, 0, tmpf2, 0, apbyte.data.length);
				System.arraycopy(buff, 0, tmpf2, apbyte.data.length,dalen);
				apbyte.data = tmpf2;
				apbyte.lastKeepPacketTime = System.currentTimeMillis();
			}
			else
			{
				HxNetCacheData hxc = new HxNetCacheData();
				hxc.data = new byte[dalen];
				System.arraycopy(buff, 0, hxc.data, 0, dalen);
				hxc.srcType = HxNetCacheSrcType.LAN;
				hxc.ip = ipv4;
				hxc.port = port;
				hxc.lastKeepPacketTime = System.currentTimeMillis();
				lstDevData.put(key, hxc);
			}
		}
	}
	
	/**
	 * Same append, but keyed by devUUID and marked YUN, so listeners later get the UUID instead of
	 * an address.
	 */
	public synchronized void recvCache(byte[] buff ,int dalen ,String devUUID ){
		
		if (dalen > 0) {
			//添加数据
			HxNetCacheData apbyte = lstDevData.get(devUUID);
			if( null != apbyte ){
				int nlenght = apbyte.data.length+dalen;
				byte[] tmpf2 = new byte[nlenght];
				System.arraycopy(apbyte.data, 0, tmpf2, 0, apbyte.data.length);
				System.arraycopy(buff, 0, tmpf2, apbyte.data.length,dalen);
				apbyte.data = tmpf2;
				apbyte.lastKeepPacketTime = System.currentTimeMillis();
			}
			else
			{
				HxNetCacheData hxc = new HxNetCacheData();
				hxc.data = new byte[dalen];
				System.arraycopy(buff, 0, hxc.data, 0, dalen);
				hxc.srcType = HxNetCacheSrcType.YUN;
				hxc.devUUID = devUUID;
				hxc.lastKeepPacketTime = System.currentTimeMillis();
				lstDevData.put(devUUID, hxc);
			}
		}
	}
}
