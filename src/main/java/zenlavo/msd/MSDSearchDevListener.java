/*
 * Search callbacks for a device appearing, changing, going silent, and an unreadable answer.
 */
package zenlavo.msd;

public interface MSDSearchDevListener {
    void Online(String ip, int port, MSDSearchDevInfo info);

    void Update(String ip, int port, MSDSearchDevInfo info);

    void Offline(String ip, int port, MSDSearchDevInfo info);

    void errmsg(String ip, int port, String msg, byte[] data, int len);
}
