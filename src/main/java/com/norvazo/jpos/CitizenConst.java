/*
 * Integer constants for a request buffer size, device connection kinds, OS kinds and CMP20/CMP30
 * values.
 */
package com.norvazo.jpos;

public interface CitizenConst {
	final public int ReqBufSize = 1280;
	final public int DEV_BLUETOOTH = 1;
	final public int DEV_WIFI = 2;
	//OS type
	final public int OS_SYMBIAN = 0;
	final public int OS_BLACKBERRY = 1;
	/**
	 * The OS codes skip 2, so Android is 3.
	 */
	final public int OS_ANDROID = 3;
	final public int CMP20 = 11;
	final public int CMP30 = 30;
}
