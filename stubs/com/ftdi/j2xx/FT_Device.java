/*
 * Stand-in for the FTDI D2xx library: one FTDI device. It is open when a reader stand-in is
 * plugged in under the UsbDevice's name (standin.ReaderStandIn.plugIn), and then carries bytes
 * to and from a session of that reader.
 */
package com.ftdi.j2xx;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import standin.ReaderStandIn;

public class FT_Device {

	private final UsbDevice usbDevice;
	private ReaderStandIn.Session session;

	public FT_Device(Context context, UsbManager usbManager, UsbDevice usbDevice, UsbInterface usbInterface) {
		this.usbDevice = usbDevice;
		ReaderStandIn reader = ReaderStandIn.pluggedIn(usbDevice.getDeviceName());
		if (reader != null) {
			session = reader.open();
		}
	}

	public D2xxManager.FtDeviceInfoListNode getDeviceInfo() {
		D2xxManager.FtDeviceInfoListNode node = new D2xxManager.FtDeviceInfoListNode();
		String name = usbDevice.getProductName();
		node.description = (name != null) ? name : "";
		return node;
	}

	public synchronized boolean isOpen() {
		return session != null && session.isOpen();
	}

	public synchronized void close() {
		if (session != null) {
			session.close();
			session = null;
		}
	}

	/** Waits up to timeoutMs for length bytes, then returns what has come. */
	public int read(byte[] buffer, int length, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (getQueueStatus() < length && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				break;
			}
		}
		synchronized (this) {
			return isOpen() ? session.read(buffer, 0, Math.min(length, buffer.length)) : 0;
		}
	}

	public synchronized int write(byte[] buffer) {
		if (!isOpen()) {
			return 0;
		}
		session.write(buffer);
		return buffer.length;
	}

	/** @return the count of bytes waiting to be read */
	public synchronized int getQueueStatus() {
		return isOpen() ? session.available() : 0;
	}

	// Line settings and modem lines do not matter to the reader stand-in: they succeed while open.

	public boolean setBaudRate(int baudRate) {
		return isOpen();
	}

	public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
		return isOpen();
	}

	public boolean setFlowControl(short flowControl, byte xon, byte xoff) {
		return isOpen();
	}

	public boolean setDtr() {
		return isOpen();
	}

	public boolean clrDtr() {
		return isOpen();
	}

	public boolean setRts() {
		return isOpen();
	}

	public boolean clrRts() {
		return isOpen();
	}
}
