/*
 * Stand-in for the Casio EDT/EEIC library: the callback told when the library is ready.
 */
package com.casioeurope.mis.edt.type;

public interface LibraryCallback {
	void onLibraryReady() throws UnsupportedOperationException;
}
