/*
 * Wraps a UsbDevice so the connect thread can list candidate adapters.
 */
package de.renrator.communication;

import android.hardware.usb.UsbDevice;

final class UsbDeviceHolder {

	private final UsbDevice device;

	public UsbDeviceHolder(UsbDevice usbDevice) {
		device = usbDevice;
	}

	public final UsbDevice getDevice() {
		return device;
	}
}
