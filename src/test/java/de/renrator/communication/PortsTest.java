/*
 * Drives AND_CommHandler against the desktop reader description over each link the tests build: a
 * USB device in UsbManager, the serial device path, an RFCOMM socket, a GATT service with write
 * and notify characteristics, and a pseudo-terminal pair. Most tests connect, wait for
 * isConnected, read the reader information and compare the reader ID. Others check recovery after
 * a receive whose caller gave up and after the worker thread ended. They also check that an answer
 * with a corrupted checksum is refused, and that raw mode without the protocol check works.
 * Whatever handler a test leaves in the field is disconnected after it.
 */
package de.renrator.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;

import com.casioeurope.mis.edt.EeicLibrary;

import de.renrator.StandInReaders;
import de.renrator.exceptions.CommunicationPortBusyException;
import de.renrator.exceptions.MssException;
import de.renrator.functions.subfunctions.Reader_v4;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import standin.ReaderStandIn;

/**
 * Each port type connects through AND_CommHandler, sends the reader information command and gets
 * the desktop reader stand-in's answer back.
 */
@RunWith(RobolectricTestRunner.class)
public class PortsTest {

    private static final String MAC = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each test so disconnect() can release it; it stays null in a test that fails before
     * creating one.
     */
    private AND_CommHandler handler;

    /**
     * Runs after every test, a failing one included, so no handler is left connected for the next
     * test.
     */
    @After
    public void disconnect() {
        if (handler != null) {
            handler.disconnect();
        }
    }

    private static ReaderStandIn desktopReader() throws Exception {
        return ReaderStandIn.load(new File(StandInReaders.DESKTOP));
    }

    /**
     * Shared path of the connection tests. The handler must report the port type it was built
     * with, and the test waits up to 5 s for isConnected before sending anything.
     */
    private void connectAndReadReaderId(int portType, String portName) throws Exception {
        handler = new AND_CommHandler(app, portType);
        assertEquals(portType, handler.getPortType());
        handler.connect(portName);
        assertTrue(StandInReaders.waitFor(handler::isConnected, 5000));
        int readerId = 0;
        // A request can find the port busy with another transfer. Such tries are repeated every 50
        // ms, 20 at most, and readerId stays 0 until an answer arrives, so the assertion below
        // fails if every try was busy.
        for (int tries = 0; readerId == 0 && tries < 20; tries++) {
            try {
                readerId = Reader_v4.getReaderInformation(handler).getReaderID();
            } catch (CommunicationPortBusyException busy) {
                Thread.sleep(50);
            }
        }
        // The ID the desktop reader file answers with; every link in this class expects the same
        // value.
        assertEquals(0x0012D687, readerId);
    }

    /**
     * Bluetooth connects need BLUETOOTH_CONNECT granted. The UUID is the standard Serial Port
     * Profile service id.
     */
    private BluetoothSocket sppSocket() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    @Test
    public void usb() throws Exception {
        StandInReaders.plugInUsb(StandInReaders.DESKTOP);
        connectAndReadReaderId(4, "USB");
        // After the reader ID round trip, the RTS line is set and read back through the same
        // handler.
        handler.setRTS();
        assertTrue(handler.isRTS());
    }

    @Test
    public void serial() throws Exception {
        ReaderStandIn.plugIn(EeicLibrary.SerialDevice.PORT_NAME, desktopReader());
        connectAndReadReaderId(52, "serial");
    }

    @Test
    public void requestAfterAnAbandonedReceiveGetsItsOwnAnswer() throws Exception {
        ReaderStandIn.plugIn(EeicLibrary.SerialDevice.PORT_NAME, desktopReader());
        connectAndReadReaderId(52, "serial");
        // The caller of a receive stops waiting (here interrupted); the worker answers it later.
        Thread receive = new Thread(() -> {
            try {
                handler.receiveOnly(false);
            } catch (CommunicationPortBusyException e) {
                throw new IllegalStateException(e);
            }
        });
        receive.start();
        // The 20 ms give the receive time to reach the handler's worker before its caller is
        // interrupted and gives up.
        Thread.sleep(20);
        receive.interrupt();
        receive.join();
        // The 1.2 s let the worker finish the abandoned receive. The next getReaderInformation
        // must then get its own answer and not one left over from that receive.
        Thread.sleep(1200);
        assertEquals(0x0012D687, Reader_v4.getReaderInformation(handler).getReaderID());
    }

    @Test
    public void reconnectsAfterTheWorkerEndedOnAnException() throws Exception {
        ReaderStandIn.plugIn(EeicLibrary.SerialDevice.PORT_NAME, desktopReader());
        connectAndReadReaderId(52, "serial");
        // The worker ends on an exception: here an interrupt while it waits for a request.
        Field worker = AND_CommHandler.class.getDeclaredField("connectedThread");
        worker.setAccessible(true);
        ((Thread) worker.get(handler)).interrupt();
        // isConnected has to turn false on its own once the worker is gone, before any disconnect
        // call.
        assertTrue(StandInReaders.waitFor(() -> !handler.isConnected(), 5000));
        handler.disconnect();
        // connect runs on a daemon thread so it cannot hold up the test. A failure there is
        // rethrown unchecked and only ends that thread, so the verdict rests on isConnected
        // becoming true within 5 s.
        Thread connect = new Thread(() -> {
            try {
                handler.connect("serial");
            } catch (MssException e) {
                throw new IllegalStateException(e);
            }
        });
        connect.setDaemon(true);
        connect.start();
        assertTrue(StandInReaders.waitFor(handler::isConnected, 5000));
    }

    @Test
    public void answerWithABadChecksumIsRefused() throws Exception {
        BluetoothSocket socket = sppSocket();
        // The line changes the last byte of each answer, a byte of its checksum.
        desktopReader().open().connect(shadowOf(socket).getOutputStreamSink(), new FilterOutputStream(shadowOf(socket).getInputStreamFeeder()) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                byte[] changed = Arrays.copyOfRange(b, off, off + len);
                // Flipping the lowest bit keeps the answer's length intact, so only the checksum
                // check can reject it.
                changed[len - 1] ^= 1;
                out.write(changed);
            }
        });
        // Port type 2 with the MAC as its name connects through the socket the shadow wired up
        // above, as in bluetoothClassic.
        handler = new AND_CommHandler(app, 2);
        handler.connect(MAC);
        assertTrue(StandInReaders.waitFor(handler::isConnected, 5000));
        MssException refused = assertThrows(MssException.class, () -> Reader_v4.getReaderInformation(handler));
        // Comparing the exact class means that a subclass of MssException thrown instead would
        // fail the test.
        assertEquals(MssException.class, refused.getClass());
    }

    @Test
    public void rawModeSendOnlyThenReceive() throws Exception {
        // The SPC reader file is used because this test exchanges raw text instead of protocol
        // frames.
        ReaderStandIn.plugIn(EeicLibrary.SerialDevice.PORT_NAME, ReaderStandIn.load(new File(StandInReaders.SPC)));
        handler = new AND_CommHandler(app, 52);
        // The check is switched off before connect, the same order SpcInterfaceControl's
        // constructor uses.
        handler.setDisableProtocolCheck(true);
        handler.connect("serial");
        assertTrue(StandInReaders.waitFor(handler::isConnected, 5000));
        handler.sendOnly("READ".getBytes(), false);
        // The 300 ms pause lets the answer arrive before the receive below is made, so that
        // receive finds it complete.
        Thread.sleep(300);
        // Without the protocol check the receive hands over the bytes as they came.
        assertEquals("<READ=E00401501234ABCD>", new String(handler.receiveOnly(false)));

        // A receive posted before the answer comes waits for its first bytes.
        boolean sent = false;
        byte[] answer = null;
        // A send or receive that finds the port busy is retried after 1 ms. The sent flag keeps
        // NEXT from going out a second time when only the receive was refused.
        while (answer == null) {
            try {
                if (!sent) {
                    handler.sendOnly("NEXT".getBytes(), false);
                    sent = true;
                }
                answer = handler.receiveOnly(false);
            } catch (CommunicationPortBusyException busy) {
                Thread.sleep(1);
            }
        }
        // Only the opening bracket is checked; the assertion message shows the whole answer on
        // failure.
        assertTrue(new String(answer), new String(answer).startsWith("<"));
    }

    @Test
    public void bluetoothClassic() throws Exception {
        BluetoothSocket socket = sppSocket();
        // The socket's output sink feeds the reader, and the reader's output goes into the
        // socket's input feeder, closing the loop before the handler connects.
        desktopReader().open().connect(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        connectAndReadReaderId(2, MAC);
        assertTrue(handler.isBtInterface());
    }

    @Test
    public void bluetoothLe() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The handler starts its GATT connection here. The test then fetches the shadow GATT it
        // created so it can build the reader's side.
        handler = new AND_CommHandler(app, 5);
        handler.connect(MAC);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);

        // The service and characteristic UUIDs come from BleComPort, so discovery finds what the
        // port looks for. The 2902 descriptor is the standard client characteristic configuration
        // descriptor that enabling notifications writes.
        BluetoothGattService service = new BluetoothGattService(BleComPort.SERIAL_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BleComPort.WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleComPort.NOTIFY_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowGatt.addDiscoverableService(service);
        // Marks notify as a characteristic whose notifications may be enabled.
        shadowGatt.allowCharacteristicNotification(notify);

        // The reader's end of the link: writes go to the stand-in, its bytes come back as
        // notifications.
        ReaderStandIn.Session reader = desktopReader().open();
        // The port's own callback is kept and wrapped. Connection, discovery and descriptor events
        // pass straight through, while a characteristic write also hands its value to the reader
        // session.
        BluetoothGattCallback port = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                port.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                port.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                port.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                // The written bytes reach the reader before the port is told that the write
                // completed.
                reader.write(characteristic.getValue());
                port.onCharacteristicWrite(g, characteristic, status);
            }
        });
        // Polls the reader session and delivers each read of at most 20 bytes as one notification.
        // yield keeps the loop from spinning hard when nothing was read, and the daemon flag keeps
        // the thread from holding the test process open.
        Thread notifier = new Thread(() -> {
            byte[] buffer = new byte[20];
            while (reader.isOpen()) {
                int n = reader.read(buffer, 0, buffer.length);
                if (n > 0) {
                    port.onCharacteristicChanged(gatt, notify, Arrays.copyOf(buffer, n));
                }
                Thread.yield();
            }
        });
        notifier.setDaemon(true);
        notifier.start();

        // The connection is reported only now, after the callback is wrapped, so every later event
        // passes through the wrapper.
        shadowGatt.notifyConnection(MAC);
        assertTrue(StandInReaders.waitFor(handler::isConnected, 5000));
        assertEquals(0x0012D687, Reader_v4.getReaderInformation(handler).getReaderID());
        // Closing the session ends the notifier's loop.
        reader.close();
    }

    @Test
    public void coneSerialDevice() throws Exception {
        // A pseudo-terminal pair: the app opens one end by its path, the reader sits on the other.
        File dir = Files.createTempDirectory("cone").toFile();
        File appEnd = new File(dir, "app");
        File readerEnd = new File(dir, "reader");
        // socat creates two linked pseudo-terminals, raw and without echo, each reachable at a
        // fixed path in the temp directory.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + appEnd, "pty,raw,echo=0,link=" + readerEnd).start();
        try {
            // The links appear only after socat has set them up, so the test waits for both paths
            // before using them.
            assertTrue(StandInReaders.waitFor(() -> appEnd.exists() && readerEnd.exists(), 5000));
            // Both of the reader's streams are opened on the reader end, so it reads and writes
            // through the same terminal.
            desktopReader().open().connect(new FileInputStream(readerEnd), new FileOutputStream(readerEnd));
            // Port type 0 takes the terminal's file path as its port name.
            connectAndReadReaderId(0, appEnd.getPath());
        } finally {
            // The handler releases the terminal before socat is destroyed; the @After hook calls
            // disconnect a second time afterwards.
            disconnect();
            socat.destroy();
        }
    }
}
