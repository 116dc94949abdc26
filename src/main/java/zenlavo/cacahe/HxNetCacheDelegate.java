/*
 * Two frame callbacks: one keyed by IP and port, one by a device string.
 */
package zenlavo.cacahe;

import zenlavo.base.TzhNetFrame_Cmd;

public interface HxNetCacheDelegate {
	void HxNetDataRecv(TzhNetFrame_Cmd frame, String ip, int port);

	void HxNetDataRecv(TzhNetFrame_Cmd frame, String devUUID);
}
