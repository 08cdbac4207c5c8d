/*
 * Stand-in for the FTDI D2xx library: the device manager. It tells FTDI devices among the
 * UsbManager's devices, keeps the ones added with addUsbDevice() and opens them as FT_Device,
 * which talks to the reader stand-in plugged in under the UsbDevice's name.
 */
package com.ftdi.j2xx;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class D2xxManager {

	public static final byte FT_DATA_BITS_8 = 8;
	public static final byte FT_STOP_BITS_1 = 0;
	public static final byte FT_PARITY_NONE = 0;
	public static final short FT_FLOW_NONE = 0;

	private static final int FTDI_VENDOR_ID = 1027;

	private final Set<Integer> productIds = new HashSet<>();
	private final List<UsbDevice> devices = new ArrayList<>();

	public static class D2xxException extends Exception {
		private static final long serialVersionUID = 1L;

		public D2xxException(String message) {
			super(message);
		}
	}

	public static class FtDeviceInfoListNode {
		/** The USB product name. */
		public String description;
	}

	private D2xxManager() {
		productIds.add(24577);
	}

	/** Each call gives a fresh manager: no devices or registrations carry over between connects. */
	public static D2xxManager getInstance(Context context) throws D2xxException {
		if (context == null) {
			throw new D2xxException("no context");
		}
		return new D2xxManager();
	}

	public boolean setVIDPID(int vendorId, int productId) {
		if (vendorId != FTDI_VENDOR_ID) {
			return false;
		}
		productIds.add(productId);
		return true;
	}

	/** The stand-in never asks for USB permission itself: the app does. */
	public void setRequestPermission(boolean request) {
	}

	/** The stand-in never listens for USB broadcasts itself. */
	public void setUsbRegisterBroadcast(boolean register) {
	}

	/** @return the count of FTDI devices attached to the UsbManager */
	public int createDeviceInfoList(Context context) {
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		int count = 0;
		if (manager != null && manager.getDeviceList() != null) {
			for (UsbDevice device : manager.getDeviceList().values()) {
				if (isFtDevice(device)) {
					count++;
				}
			}
		}
		return count;
	}

	public boolean isFtDevice(UsbDevice device) {
		return device != null && device.getVendorId() == FTDI_VENDOR_ID && productIds.contains(device.getProductId());
	}

	public synchronized int addUsbDevice(UsbDevice device) {
		if (isFtDevice(device)) {
			devices.add(device);
		}
		return devices.size();
	}

	/** @return the device, once added with addUsbDevice(), opened; else null */
	public synchronized FT_Device openByUsbDevice(Context context, UsbDevice device) {
		if (!devices.contains(device)) {
			return null;
		}
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		return new FT_Device(context, manager, device, (device.getInterfaceCount() > 0) ? device.getInterface(0) : null);
	}
}
