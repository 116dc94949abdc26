/*
 * shortToByte writes high byte first, e.g. 0x1234 to {0x12, 0x34}; byteToShort reverses it.
 */
package zenlavo.assist;

public class HXNumberTrByte {

	public static byte[] shortToByte(short s) {
		return new byte[] { (byte) (s >> 8), (byte) s };
	}

	public static short byteToShort(byte[] b) {
		return (short) (((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
	}
}
