/*
 * Decodes b[start..end) as a string, stopping early at the first zero byte.
 */
package zenlavo.assist;

public class HXStringUnit {

	public static String getStringByByteArray(byte[] b, int start, int end) {
		int i = start;
		while (i < end && 0 != b[i])
			i++;
		return new String(b, start, i - start);
	}
}
