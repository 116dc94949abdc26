/*
 * Mutable holder; hxNetGetFrame reports whether a frame was found through b.
 */
package zenlavo.base;

public class TzhBoolean {
	public boolean b;
}
