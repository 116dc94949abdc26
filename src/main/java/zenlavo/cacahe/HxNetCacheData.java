package zenlavo.cacahe;

public class HxNetCacheData {
	public byte[] data;
	public String ip;
	public int port;
	public HxNetCacheSrcType srcType;
	public String devUUID;
	public long lastKeepPacketTime;
}
