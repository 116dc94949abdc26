/*
 * Declares a single callback, recvfrom, which receives an ip, a port, a byte buffer and a length.
 */
package zenlavo.msd;

public interface MSDNetUdpDelegate {
    void recvfrom(String ip, int port, byte[] buff, int len);
}
