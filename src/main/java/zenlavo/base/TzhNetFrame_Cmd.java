/*
 * Holds one decoded frame's flag and parameter bytes, as hxNetGetFrame fills them.
 */
package zenlavo.base;

public class TzhNetFrame_Cmd {
	public byte[] flag;
	public byte[] parameter;
	public int parameter_len;
}
