/*
 * Plain record with fields only; data is volatile, so other threads see its latest array
 * reference.
 */
package zenlavo.cacahe;

public class HxNetCacheData {
	public volatile byte[] data;
	public String ip;
	public int port;
	public HxNetCacheSrcType srcType;
	public String devUUID;
	public long lastKeepPacketTime;
}
