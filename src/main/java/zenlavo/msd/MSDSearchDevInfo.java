/*
 * Plain record of one discovered device: identity, fields parsed from its reply, sender address,
 * online flag and last reply time.
 */
package zenlavo.msd;

public class MSDSearchDevInfo {

	public String devUUID ;
	public String flag ;
	public String devname ;
	public String dvar ;
	public long lastSearchTime;
	public String fromIP;
    public boolean isOnline;
    public int port;
    public String json ;
    
	/**
	 * Resets strings to "" and numbers to 0 but leaves isOnline as it was.
	 */
	public void empty(){
		devUUID = "";
		flag = "" ;
		devname = "" ;
		dvar = "" ;
		fromIP = "";
		port = 0;
	    json="" ;
		lastSearchTime = 0 ;
	}

}
