package zenlavo.base;

/*
 * Frame layout:
 *   0x48 0x58                 start mark "HX"
 *   flag_len (1 byte)         flag (flag_len bytes, may be none)
 *   parameter_len (2 bytes, high byte first)   parameter (parameter_len bytes)
 *   sum (1 byte)              low byte of the sum of every byte before it, start mark included
 */
public class HXNetProtocol {

	/*
	 * Reads buf[0..len). On a whole, valid frame fills cmd, sets ok.b and returns
	 * the count of bytes up to that frame's end; else clears ok.b and returns how
	 * many leading bytes can never begin a frame.
	 */
	public static int hxNetGetFrame(byte[] buf, int len, TzhNetFrame_Cmd cmd, TzhBoolean ok) {
		ok.b = false;
		for (int i = 0; i < len; i++) {
			if (0x48 != buf[i] || (i + 1 < len && 0x58 != buf[i + 1]))
				continue;
			if (i + 3 > len)
				return i;
			int flag_len = buf[i + 2] & 0xFF;
			int p = i + 3 + flag_len;
			if (p + 2 > len)
				return i;
			int parameter_len = ((buf[p] & 0xFF) << 8) | (buf[p + 1] & 0xFF);
			int end = p + 2 + parameter_len + 1;
			if (end > len)
				return i;
			byte sum = 0;
			for (int k = i; k < end - 1; k++)
				sum += buf[k];
			if (sum != buf[end - 1])
				continue;
			cmd.flag = new byte[flag_len];
			System.arraycopy(buf, i + 3, cmd.flag, 0, flag_len);
			cmd.parameter = new byte[parameter_len];
			System.arraycopy(buf, p + 2, cmd.parameter, 0, parameter_len);
			cmd.parameter_len = parameter_len;
			ok.b = true;
			return end;
		}
		return len;
	}
}
