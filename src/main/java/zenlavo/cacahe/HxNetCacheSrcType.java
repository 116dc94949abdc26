/*
 * Two-valued source kind, LAN or YUN, with no behaviour of its own.
 */
package zenlavo.cacahe;

public enum HxNetCacheSrcType {
	LAN, YUN
}
