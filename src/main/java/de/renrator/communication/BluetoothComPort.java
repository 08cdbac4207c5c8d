package de.renrator.communication;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;

import java.util.UUID;

/**
 * Bluetooth classic port: an RFCOMM socket with the serial port profile to the device whose MAC is
 * the address.
 */
@SuppressLint("MissingPermission")
class BluetoothComPort extends StreamComPort {

	/**
	 * Serial port profile (SPP).
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothSocket socket;

	public BluetoothComPort(Context context, ComPortConnectedCallback callback) {
		super(callback);
	}

	/**
	 * @throws MssException without a Bluetooth adapter or for an address that is no MAC
	 */
	static BluetoothDevice getRemoteDevice(String address) throws MssException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			throw new MssException("Bluetooth not available for " + address);
		}
		return adapter.getRemoteDevice(address);
	}

	@Override
	public final void connect(String address) throws MssException {
		BluetoothDevice device = getRemoteDevice(address);
		// True while the connect thread runs, as on the other ports.
		connected = true;
		disconnectRequested = false;
		new BtConnectThread(device).start();
	}

	@Override
	public final void disconnect() {
		closeStreams();
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			InternalDev.devLog(e);
		}
		socket = null;
	}

	@Override
	public final boolean isBluetooth() {
		return true;
	}

	final class BtConnectThread extends Thread {

		private final BluetoothDevice device;

		BtConnectThread(BluetoothDevice device) {
			this.device = device;
		}

		@Override
		public final void run() {
			try {
				BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
				newSocket.connect();
				if (disconnectRequested) {
					newSocket.close();
				} else {
					socket = newSocket;
					streamsOpened(newSocket.getInputStream(), newSocket.getOutputStream());
				}
			} catch (Exception e) {
				InternalDev.devLog("Exception opening Bluetooth socket!");
				InternalDev.devLog(e);
			}
			connected = false;
		}
	}
}
