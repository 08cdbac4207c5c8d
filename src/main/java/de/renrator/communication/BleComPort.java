package de.renrator.communication;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;
import de.renrator.utils.GlobalParameters;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Bluetooth LE port: a GATT serial link to the device whose MAC is the address. Received bytes
 * arrive as notifications of the notify characteristic; requests are written to the write
 * characteristic in chunks of 20 bytes. The DTR, RTS and DSR methods have no effect on this port.
 */
@SuppressLint("MissingPermission")
class BleComPort implements ComPortInterface {

	/**
	 * The reader's serial service (the common "UART over BLE" service layout).
	 */
	static final UUID SERIAL_SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
	static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
	static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
	/**
	 * Client characteristic configuration descriptor, which turns notifications on.
	 */
	private static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
	private static final int CHUNK_SIZE = 20;
	private static final int WRITE_TIMEOUT_MS = 1000;

	private volatile boolean connected = false;

	private final Context context;
	private final ComPortConnectedCallback connectedCallback;

	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic writeCharacteristic;
	private final ByteArrayOutputStream rxBuffer = new ByteArrayOutputStream();
	private final Semaphore writeDone = new Semaphore(0);

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
				g.discoverServices();
			} else {
				// A failed attempt or a lost link ends the connection.
				connected = false;
				disconnect();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			BluetoothGattService service = g.getService(SERIAL_SERVICE_UUID);
			BluetoothGattCharacteristic notifyCharacteristic = (service != null) ? service.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID) : null;
			writeCharacteristic = (service != null) ? service.getCharacteristic(WRITE_CHARACTERISTIC_UUID) : null;
			BluetoothGattDescriptor ccc = (notifyCharacteristic != null) ? notifyCharacteristic.getDescriptor(CCC_DESCRIPTOR_UUID) : null;
			if (status == BluetoothGatt.GATT_SUCCESS && writeCharacteristic != null && ccc != null && g.setCharacteristicNotification(notifyCharacteristic, true)) {
				// The link is complete once the reader confirms this write.
				ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				if (g.writeDescriptor(ccc)) {
					return;
				}
			}
			InternalDev.devLog("BleComPort. Serial service not usable");
			connected = false;
			disconnect();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				disconnect();
			} else if (connectedCallback != null) {
				connectedCallback.connectCompleted();
			}
			connected = false;
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			writeDone.release();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
			received(characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
			received(value);
		}
	};

	public BleComPort(Context context, ComPortConnectedCallback callback) {
		this.context = context;
		connectedCallback = callback;
	}

	@Override
	public final void connect(String address) throws MssException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			throw new MssException("Bluetooth not available for " + address);
		}
		// True until the services are discovered or the attempt fails.
		connected = true;
		clearInput();
		gatt = adapter.getRemoteDevice(address).connectGatt(context, false, gattCallback);
		if (gatt == null) {
			connected = false;
			throw new MssException("GATT connection refused");
		}
	}

	@Override
	public final void disconnect() {
		BluetoothGatt g = gatt;
		gatt = null;
		writeCharacteristic = null;
		if (g != null) {
			try {
				g.disconnect();
				g.close();
			} catch (Exception e) {
				InternalDev.devLog(e);
			}
		}
	}

	@Override
	public final boolean isConnected() {
		return connected;
	}

	@Override
	public final boolean isBluetooth() {
		return true;
	}

	@Override
	public final boolean isDtrCleared() {
		return true;
	}

	@Override
	public final void clearDtr() { }

	@Override
	public final void setDtr() { }

	@Override
	public final boolean isRtsSet() {
		return false;
	}

	@Override
	public final void clearRts() { }

	@Override
	public final void setRts() { }

	@Override
	public final boolean isDsrSet() {
		return false;
	}

	@Override
	public final int getBaudrate() {
		return GlobalParameters.mBaudrate;
	}

	@Override
	public final void setBaudrate(int baudrate) {
		GlobalParameters.mBaudrate = baudrate;
	}

	private void received(byte[] value) {
		if (value != null) {
			synchronized (rxBuffer) {
				rxBuffer.write(value, 0, value.length);
			}
		}
	}

	@Override
	public final int getAvailable() {
		synchronized (rxBuffer) {
			return rxBuffer.size();
		}
	}

	@Override
	public final void clearInput() {
		synchronized (rxBuffer) {
			rxBuffer.reset();
		}
	}

	@Override
	public final byte[] read(int count) {
		synchronized (rxBuffer) {
			byte[] all = rxBuffer.toByteArray();
			count = Math.max(0, Math.min(count, all.length));
			rxBuffer.reset();
			rxBuffer.write(all, count, all.length - count);
			return Arrays.copyOf(all, count);
		}
	}

	@Override
	public final boolean write(byte[] buffer) {
		BluetoothGatt g = gatt;
		BluetoothGattCharacteristic characteristic = writeCharacteristic;
		if ((buffer == null) || (buffer.length == 0) || (g == null) || (characteristic == null)) {
			return false;
		}
		try {
			// One chunk at a time: the next write waits until the previous one is confirmed.
			for (int offset = 0; offset < buffer.length; offset += CHUNK_SIZE) {
				writeDone.drainPermits();
				characteristic.setValue(Arrays.copyOfRange(buffer, offset, Math.min(offset + CHUNK_SIZE, buffer.length)));
				if (!g.writeCharacteristic(characteristic) || !writeDone.tryAcquire(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			InternalDev.devLog(e);
		}
		return false;
	}
}
