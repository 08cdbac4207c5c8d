/*
 * Stand-in for the Casio EDT library: switches the device's NFC on and off (a flag here).
 */
package com.casioeurope.mis.edt;

public class EDTLibrary {

	private static volatile boolean nfcEnabled = true;

	public static boolean enableNfc(boolean enable) {
		nfcEnabled = enable;
		return true;
	}
}
