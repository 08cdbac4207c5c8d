/*
 * Runs a serial port over an FTDI USB adapter through the D2xx library. connect checks for USB
 * host support, configures a D2xxManager, registers a receiver that calls disconnect on any USB
 * detach broadcast, and starts a UsbConnectThread. That thread lists attached devices and keeps
 * the FTDI ones. It requests permission for each, blocking on a semaphore that a permission
 * broadcast releases, and opens one adapter: the only one, or else the first whose description
 * starts with "USB RFID " and that opens. It then applies baud rate, 8N1 and no flow control,
 * publishes the device as ftDevice, calls the connected callback and starts a
 * ReaderHotspotChecker. The port methods act on ftDevice and return defaults while it is null, and
 * disconnect closes it and unregisters the detach receiver.
 */
package de.renrator.communication;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

class UsbComPort implements ComPortInterface {

	/**
	 * Action of the permission PendingIntent; the connect thread's permission receiver filters on
	 * it.
	 */
	private static final String ACTION_USB_PERMISSION = "de.renrator.usbpermissionrequest";

	private UsbConnectThread connectThread;

	private volatile boolean connected = false;
	private volatile boolean disconnectRequested = false;

	private D2xxManager ftdiManager;
	private FT_Device ftDevice;

	/**
	 * dtrCleared and rtsSet record the last successful set or clear call; they are not read back
	 * from the device.
	 */
	private boolean dtrCleared = false;
	private boolean rtsSet = false;
	/**
	 * Guards unregisterReceiver so a second disconnect does not unregister the detach receiver
	 * again.
	 */
	private boolean receiverRegistered = false;

	private final BroadcastReceiver usbDetachReceiver = new BroadcastReceiver() {
		@SuppressWarnings("synthetic-access")
		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The detached device is not checked, so detaching any USB device disconnects this
			// port.
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				disconnect();
			}
		}
	};

	private final Context context;
	private final CommunicationInterface commInterface;
	private final ComPortConnectedCallback connectedCallback;

	public UsbComPort(Context appContext, CommunicationInterface commIf, ComPortConnectedCallback callback) {
		super();
		context = appContext;
		commInterface = commIf;
		connectedCallback = callback;
	}

	@Override
	public final void connect(String deviceName) throws MssException {

		PackageManager pm = context.getPackageManager();
		// Fails before any receiver is registered or thread started.
		if (!pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			throw new MssException("USB not supported");
		}

		try {
			ftdiManager = D2xxManager.getInstance(context);
			ftdiManager.setVIDPID(1027, 45248);
			ftdiManager.setVIDPID(1027, 45249);
			ftdiManager.setVIDPID(1027, 45250);
			ftdiManager.setVIDPID(1027, 45251);
			ftdiManager.setVIDPID(1027, 45252);
			ftdiManager.setVIDPID(1027, 45253);
			// The library neither requests permission nor registers broadcasts here. The connect
			// thread requests permission itself and enables library broadcasts only for its own
			// lifetime.
			ftdiManager.setRequestPermission(false);
			ftdiManager.setUsbRegisterBroadcast(false);
			IntentFilter usbIntentFilter = new IntentFilter();
			usbIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			context.getApplicationContext().registerReceiver(usbDetachReceiver, usbIntentFilter);
			receiverRegistered = true;
		} catch (D2xxManager.D2xxException e) {
			InternalDev.devLog(e);
			ftdiManager = null;
		}

		connected = true;
		if (connectThread != null) {
			// cancel sets the old thread's cancelled flag, which stops its multi-device search and
			// makes it close any device it opened instead of publishing it.
			connectThread.cancel();
			connectThread = null;
		}
		disconnectRequested = false;
		if (ftdiManager != null) {
			connectThread = new UsbConnectThread(commInterface);
			connectThread.start();
		} else {
			// Reset because no connect thread will run to finish the attempt.
			connected = false;
			throw new MssException("USB Manager is null");
		}
	}

	@Override
	public final void disconnect() {

		InternalDev.devLog("ComPortUSB -> Disconnect");

		// Set first so a connect thread still searching closes what it opens instead of publishing
		// it.
		disconnectRequested = true;
		if (connectThread != null) {
			InternalDev.devLog("ConnectThread != null");
			connectThread.cancel();
			connectThread = null;
		}

		if (ftDevice != null) {
			try {
				ftDevice.close();
				InternalDev.devLog("ComPort_USB. FtdiDevice closed");
			} catch (Exception e) {
				InternalDev.devLog(e);
			}
			// With ftDevice null, every port method falls back to its no-device result.
			ftDevice = null;
		}
		if (receiverRegistered) {
			try {
				context.getApplicationContext().unregisterReceiver(usbDetachReceiver);
			} catch (Exception e) { }
			receiverRegistered = false;
		}
		ftdiManager = null;
	}
	@Override
	public final boolean isConnected() {
		return connected;
	}

	@Override
	public final boolean isDtrCleared() {
		// Reports false without a device, whatever the last recorded state.
		if (ftDevice != null) {
			return dtrCleared;
		}
		return false;
	}

	@Override
	public final void clearDtr() {
		if (ftDevice != null) {
			try {
				ftDevice.clrDtr();
				dtrCleared = true;
			} catch (Exception ex) {
				InternalDev.devLog("Exception setting DTR ");
				InternalDev.devLog(ex);
			}
		}
	}

	@Override
	public final void setDtr() {
		if (ftDevice != null) {
			try {
				ftDevice.setDtr();
				dtrCleared = false;
			} catch (Exception ex) {
				InternalDev.devLog("Exception clearing DTR ");
				InternalDev.devLog(ex);
			}
		}
	}

	@Override
	public final boolean isRtsSet() {
		if (ftDevice != null) {
			return rtsSet;
		}
		return false;
	}

	@Override
	public final void clearRts() {
		if (ftDevice != null) {
			try {
				ftDevice.clrRts();
				rtsSet = false;
			} catch (Exception ex) {
				InternalDev.devLog("Exception setting RTS ");
				InternalDev.devLog(ex);
			}
		}
	}

	@Override
	public final void setRts() {
		if (ftDevice != null) {
			try {
				ftDevice.setRts();
				rtsSet = true;
			} catch (Exception ex) {
				InternalDev.devLog("Exception setting RTS ");
				InternalDev.devLog(ex);
			}
		}
	}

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
		// Applied to an open device and always stored globally; the connect thread uses the stored
		// value when it next opens a device.
		if (ftDevice != null) {
			try {
				ftDevice.setBaudRate(baudrate);
			} catch (Exception e) {
				InternalDev.devLog("Exception setting Baudrate");
				InternalDev.devLog(e);
			}
		}
		GlobalParameters.mBaudrate = baudrate;
	}

	@Override
	public final int getAvailable() {
		if (ftDevice != null) {
			return ftDevice.getQueueStatus();
		}
		// -1 means no device; read clips its count to this and then returns an empty array because
		// count is not positive.
		return -1;
	}
	@Override
	public final void clearInput() {
		try {
			if (ftDevice != null) {
				int canRead = ftDevice.getQueueStatus();

				// Reads and discards with a 250 ms timeout until the queue reports empty. The
				// status is rechecked because bytes can arrive during each read.
				while (canRead > 0) {
					byte[] inArr = new byte[canRead];
					ftDevice.read(inArr, canRead, 250);

					InternalDev.devLog("ConnectedThread. Cleared " + canRead);
					canRead = ftDevice.getQueueStatus();
				}
			}
		} catch (Exception ex) {
			InternalDev.devLog(ex);
		}
	}

	@Override
	public final byte[] read(int count) {
		if (ftDevice != null) {
			int bytesAvailable = getAvailable();
			// Example: read(10) with 6 queued asks for 6 bytes with a 100 ms timeout; if only 4
			// arrive, getSubArray trims the result to 4 bytes.
			if (count > bytesAvailable) count = bytesAvailable;
			try {
				if (count > 0) {

					byte[] buffer = new byte[count];
					int readCount = ftDevice.read(buffer, count, 100);
					if (readCount == count) {
						return buffer;
					} else {
						return HelperFunctions.getSubArray(buffer, readCount);
					}
				}
			} catch (Exception e) {
				InternalDev.devLog(e);
			}
		}
		return new byte[0];
	}

	@Override
	public final boolean write(byte[] buffer) {
		if ((buffer != null) && (buffer.length > 0)) {
			if (ftDevice != null) {
				try {
					int ret = ftDevice.write(buffer);
					// True only when the library accepted every byte.
					return (ret == buffer.length);
				} catch (Exception ex) {
					InternalDev.devLog(ex);
				}
			}
		}
		return false;
	}

	final class UsbConnectThread extends Thread {

		/**
		 * No initial permits. Each permission broadcast releases one, and each pending request
		 * acquires one.
		 */
		private final Semaphore permissionSemaphore = new Semaphore(0, true);

		private boolean cancelled = false;

		private final BroadcastReceiver permissionReceiver;

		private final CommunicationInterface commInterface;

		UsbConnectThread(CommunicationInterface commIf) {
			super();
			// Logs the device and the grant flag, but releases the semaphore whatever the answer;
			// requestPermission checks the result afterwards with hasPermission.
			permissionReceiver = new BroadcastReceiver() {
				@SuppressWarnings("synthetic-access")
				@Override
				public final void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					InternalDev.devLog("ConnectThread. BroadcastReceiver OnReceive");
					try {
						UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
						if (dev != null) {
							InternalDev.devLog("Device: " + dev.getDeviceName());
						}
					} catch (Exception e) {
						InternalDev.devLog(e);
					}
					try {
						InternalDev.devLog("Has Extra: " + intent.hasExtra(UsbManager.EXTRA_PERMISSION_GRANTED));
						InternalDev.devLog("Permission granted: " + intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
					} catch (Exception e) {
						InternalDev.devLog(e);
					}
					if (ACTION_USB_PERMISSION.equals(action)) {
						permissionSemaphore.release();
					}
				}
			};
			IntentFilter intentFilter = new IntentFilter(ACTION_USB_PERMISSION);
			// Registered in the constructor, before start, so no broadcast is lost; run
			// unregisters it on every exit path after the initial disconnect check.
			context.getApplicationContext().registerReceiver(permissionReceiver, intentFilter);
			InternalDev.devLog("ConnectThread. Receiver registered");

			// Turned back off at the end of run.
			ftdiManager.setUsbRegisterBroadcast(true);
			commInterface = commIf;
			InternalDev.devLog("ConnectThread. constructor complete");
		}

		@Override
		public final void run() {
			if (disconnectRequested) {
				InternalDev.devLog("ConnectThread. Disconnecting: before Socket connect");
				return;
			}
			try {
				UsbManager usbManager = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
				FT_Device device = null;

				if (usbManager != null) {
					List<UsbDeviceHolder> devices = new ArrayList<UsbDeviceHolder>();
					HashMap<String, UsbDevice> list = usbManager.getDeviceList();
					try {
						// The device info list is rebuilt before opening. Errors here are ignored.
						ftdiManager.createDeviceInfoList(context);
					} catch (Exception e) { }

					if (list != null) {

						Collection<UsbDevice> values = list.values();

						if (values.size() > 0) {
							InternalDev.devLog("ConnectThread. Total USB devices: " + values.size());
							for (UsbDevice usbDevice : values) {
								try {
									InternalDev.devLog("ConnectThread. Device found: " + usbDevice.getDeviceName());
								} catch (Exception e) { }
								// Only devices the manager recognises as FTDI become candidates.
								if (ftdiManager.isFtDevice(usbDevice)) {
									devices.add(new UsbDeviceHolder(usbDevice));
								}
							}

							if (devices.size() > 0) {

								List<UsbDeviceHolder> permittedDevices = new ArrayList<UsbDeviceHolder>();

								for (UsbDeviceHolder dev : devices) {
									UsbDevice usbDevice = dev.getDevice();
									try {
										InternalDev.devLog("ConnectThread. Device " + usbDevice.getDeviceName() + " - request Permission");
									} catch (Exception e) { }
									// Permission is requested one device at a time, so each
									// unpermitted device blocks the thread until its broadcast
									// arrives.
									if (requestPermission(usbManager, usbDevice)) {
										permittedDevices.add(dev);
										ftdiManager.addUsbDevice(usbDevice);
									}
								}
								InternalDev.devLog("ConnectThread. Permissions request completed");

								if (permittedDevices.size() > 0) {
									// A single permitted device is opened whatever its
									// description; if it reports not open it is closed and nothing
									// is published.
									if (permittedDevices.size() == 1) {
										InternalDev.devLog("ConnectThread. Only one device!");
										device = ftdiManager.openByUsbDevice(context, permittedDevices.get(0).getDevice());
										if (device != null) {
											if (!device.isOpen()) {
												InternalDev.devLog("ConnectThread. Open failed!");
												try {
													device.close();
												} catch (Exception e) {
													InternalDev.devLog(e);
												}
												device = null;
											}
										}
									} else {
										InternalDev.devLog("ConnectThread. More than 1 device!");
										// The nodes are built in permittedDevices order, so index
										// i of both refers to the same device.
										D2xxManager.FtDeviceInfoListNode[] infoNodes = getDeviceInfos(usbManager, permittedDevices);
										for (int i = 0; i < infoNodes.length; i++) {
											if (cancelled) break;
											if (infoNodes[i].description.startsWith("USB RFID ")) {
												device = ftdiManager.openByUsbDevice(context, permittedDevices.get(i).getDevice());
												// Stops at the first device that opens, or when
												// openByUsbDevice returns null, which leaves no
												// device. A device that returns but is not open is
												// closed and the search continues.
												if ((device == null) || device.isOpen()) {
													break;
												}
												InternalDev.devLog("ConnectThread. Open failed!");
												try {
													device.close();
												} catch (Exception e) {
													InternalDev.devLog(e);
												}
												device = null;
											}
										}
									}
								}
							}
						}
					}
				}
				if (device != null) {
					// A disconnect or cancel during the search closes the opened device rather
					// than publishing it.
					if(disconnectRequested || cancelled) {
						try {
							device.close();
							InternalDev.devLog("ConnectThread. Disconnect: FTDI port Closed in run");
						} catch (Exception ex) {
							InternalDev.devLog(ex);
						}
					} else {
						// Configured before being assigned to ftDevice, so other methods never see
						// an unconfigured device.
						device.setBaudRate(GlobalParameters.mBaudrate);
						device.setDataCharacteristics(D2xxManager.FT_DATA_BITS_8, D2xxManager.FT_STOP_BITS_1, D2xxManager.FT_PARITY_NONE);
						device.setFlowControl(D2xxManager.FT_FLOW_NONE, (byte) 0, (byte) 0);

						ftDevice = device;
						if (connectedCallback != null) {
							connectedCallback.connectCompleted();
						}
						InternalDev.devLog("ConnectThread. Callback called");
						new ReaderHotspotChecker(context, commInterface).start();
					}
				} else {
					InternalDev.devLog("ConnectThread. Not connected (no FTDI device found)");
				}
			} catch (Exception ex) {
				InternalDev.devLog(ex);
			}
			// Cleanup runs whether or not a device was found or an exception was caught.
			try {
				context.getApplicationContext().unregisterReceiver(permissionReceiver);
				InternalDev.devLog("ConnectThread. Receiver UNregistered");
			} catch (Exception ex) {
				InternalDev.devLog(ex);
			}
			try {
				ftdiManager.setUsbRegisterBroadcast(false);
			} catch (Exception ex) {
				InternalDev.devLog(ex);
			}
			connected = false;
			InternalDev.devLog("ConnectThread. COMPLETED");
		}

		/**
		 * Opens each device on interface 0 only long enough to read its info node and closes it
		 * again. An exception propagates to run's catch and ends the attempt.
		 */
		private D2xxManager.FtDeviceInfoListNode[] getDeviceInfos(UsbManager manager, List<UsbDeviceHolder> permittedDevices) {
			List<D2xxManager.FtDeviceInfoListNode> nodes = new ArrayList<D2xxManager.FtDeviceInfoListNode>();
			FT_Device ftDev;
			for (UsbDeviceHolder dev : permittedDevices) {
				InternalDev.devLog("Int-Count: " + dev.getDevice().getInterfaceCount());
				// Interface 0 of each device is used to read its info, and the device is closed
				// again.
				ftDev = new FT_Device(context, manager, dev.getDevice(), dev.getDevice().getInterface(0));
				nodes.add(ftDev.getDeviceInfo());
				ftDev.close();
			}
			return nodes.toArray(new D2xxManager.FtDeviceInfoListNode[0]);
		}

		private boolean requestPermission(UsbManager usbManager, UsbDevice usbDevice) {
			// An already permitted device returns true without a request or wait.
			if (!usbManager.hasPermission(usbDevice)) {
				InternalDev.devLog("ConnectThread. Requesting USB permission");
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
				usbManager.requestPermission(usbDevice, pendingIntent);

				// Blocks until the permission receiver has been called
				try {
					permissionSemaphore.acquire();
					InternalDev.devLog("ConnectThread. Request USB permission completed");
				} catch (InterruptedException e) {
					InternalDev.devLog(e);
				}
			}

			// The answer always comes from the system's permission state, not from the broadcast
			// contents.
			return usbManager.hasPermission(usbDevice);
		}

		/**
		 * Only sets the flag; run checks it in the multi-device search and before publishing the
		 * device.
		 */
		final void cancel() {
			this.cancelled = true;
			InternalDev.devLog("ConnectThread. Cancel -> DONE NOTHING");
			InternalDev.devLog("Cancel in ConnectThread without Exception");
		}
	}

}
