/*
 * Carries the serial byte stream of StreamComPort over a Bluetooth LE GATT link. connect opens the
 * GATT connection; the callback then discovers services, looks up the serial characteristics and
 * turns notifications on by writing the CCC descriptor, and only when that write succeeds hands
 * rxStream and txStream to streamsOpened. Notifications append to rxBuffer, which rxStream drains
 * without waiting, while txStream splits each write into chunks and waits on writeDone for each
 * chunk's confirmation. connected is true from connect until the setup ends, whether it succeeds
 * or fails.
 */
package de.renrator.communication;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Bluetooth LE port: a GATT serial link to the device whose MAC is the address. Received bytes
 * arrive as notifications of the notify characteristic; requests are written to the write
 * characteristic in chunks of 20 bytes.
 */
@SuppressLint("MissingPermission")
class BleComPort extends StreamComPort {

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
	/**
	 * 20 bytes fit the default ATT payload (MTU 23 minus 3 header bytes); no larger MTU is
	 * requested here.
	 */
	private static final int CHUNK_SIZE = 20;
	/**
	 * How long each chunk waits for its write confirmation before the whole write fails.
	 */
	private static final int WRITE_TIMEOUT_MS = 1000;

	private final Context context;

	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic writeCharacteristic;
	/**
	 * Filled on the GATT callback thread and drained by readers, so every access synchronizes on
	 * it.
	 */
	private final ByteArrayOutputStream rxBuffer = new ByteArrayOutputStream();
	/**
	 * Starts without permits; each write confirmation adds one, which the waiting chunk takes.
	 */
	private final Semaphore writeDone = new Semaphore(0);

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
				// The serial characteristics can only be looked up after discovery, in
				// onServicesDiscovered.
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
			// Notifications need both the local switch and the CCC write to the reader; any
			// missing piece or refused call falls through to disconnect.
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
			// A disconnect requested during setup wins over a successful write, so no streams are
			// published after it.
			if (status != BluetoothGatt.GATT_SUCCESS || disconnectRequested) {
				disconnect();
			} else {
				streamsOpened(rxStream, txStream);
			}
			// Ends the attempt either way, after the streams are published or the link is closed.
			connected = false;
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			// Any confirmation, whatever its status, wakes the waiting chunk.
			writeDone.release();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
			received(characteristic.getValue());
		}

		// Both notification overloads feed the same buffer; which one runs depends on the Android
		// version.
		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
			received(value);
		}
	};

	/**
	 * The received bytes, in the order the notifications brought them.
	 */
	private final InputStream rxStream = new InputStream() {
		@Override
		public int read() {
			byte[] one = new byte[1];
			// Gives -1 when nothing is buffered, because the buffered read returns 0 then.
			return (read(one, 0, 1) == 1) ? one[0] & 0xFF : -1;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) {
			synchronized (rxBuffer) {
				// Takes up to length bytes from the front and writes the rest back in order; e.g.
				// 5 buffered and length 3 return 3 and leave 2.
				byte[] all = rxBuffer.toByteArray();
				int count = Math.min(length, all.length);
				System.arraycopy(all, 0, buffer, offset, count);
				rxBuffer.reset();
				rxBuffer.write(all, count, all.length - count);
				return count;
			}
		}

		@Override
		public int available() {
			synchronized (rxBuffer) {
				return rxBuffer.size();
			}
		}
	};

	/**
	 * Writes one chunk at a time: the next write waits until the previous one is confirmed.
	 */
	private final OutputStream txStream = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] buffer, int offset, int length) throws IOException {
			// Local copies keep one GATT and characteristic for the whole write even if disconnect
			// clears the fields meanwhile.
			BluetoothGatt g = gatt;
			BluetoothGattCharacteristic characteristic = writeCharacteristic;
			if (g == null || characteristic == null) {
				throw new IOException("GATT link closed");
			}
			try {
				// E.g. 45 bytes go as chunks of 20, 20 and 5, each confirmed before the next is
				// sent.
				for (int start = offset; start < offset + length; start += CHUNK_SIZE) {
					// Drops confirmations left from earlier writes so only this chunk's
					// confirmation counts.
					writeDone.drainPermits();
					characteristic.setValue(Arrays.copyOfRange(buffer, start, Math.min(start + CHUNK_SIZE, offset + length)));
					// A refused write or no confirmation within the timeout fails the write;
					// chunks already sent stay sent.
					if (!g.writeCharacteristic(characteristic) || !writeDone.tryAcquire(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
						throw new IOException("GATT write failed");
					}
				}
			} catch (InterruptedException e) {
				throw new IOException("GATT write interrupted", e);
			}
		}
	};

	public BleComPort(Context context, ComPortConnectedCallback callback) {
		super(callback);
		this.context = context;
	}

	@Override
	public final void connect(String address) throws MssException {
		BluetoothDevice device = BluetoothComPort.getRemoteDevice(address);
		// True until the notifications are on or the attempt fails.
		connected = true;
		// Clears a stop left by an earlier disconnect, which onDescriptorWrite would otherwise act
		// on.
		disconnectRequested = false;
		synchronized (rxBuffer) {
			// Drops bytes of an earlier link so they are not read as answers on this one.
			rxBuffer.reset();
		}
		// The outcome arrives later in onConnectionStateChange.
		gatt = device.connectGatt(context, false, gattCallback);
		if (gatt == null) {
			connected = false;
			throw new MssException("GATT connection refused");
		}
	}

	@Override
	public final void disconnect() {
		// closeStreams also sets disconnectRequested, so a setup still running ends without
		// publishing streams.
		closeStreams();
		BluetoothGatt g = gatt;
		// Cleared before closing so txStream sees the link as closed.
		gatt = null;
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
	public final boolean isBluetooth() {
		return true;
	}

	private void received(byte[] value) {
		if (value != null) {
			synchronized (rxBuffer) {
				rxBuffer.write(value, 0, value.length);
			}
		}
	}
}
