package de.renrator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.ReaderStandIn;

/**
 * Plugs the reader stand-in in as Android would see the device, and calls the REST server: what
 * the tests and the start share.
 */
public final class StandInReaders {

    public static final String DESKTOP = "src/test/resources/readers/desktop.txt";
    public static final String SPC = "src/test/resources/readers/spc.txt";

    private StandInReaders() {
    }

    /**
     * The reader as an FTDI USB device (vendor 1027) in UsbManager, with permission, on a device
     * with the USB host feature.
     */
    public static UsbDevice plugInUsb(String readerFile) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1027, 24577, 0, 0, 0, "FTDI",
                "USB RFID Reader", "1.0", new UsbConfiguration[0], "RFID0001", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        ReaderStandIn.plugIn(device.getDeviceName(), ReaderStandIn.load(new File(readerFile)));
        return device;
    }

    /**
     * @return the status code and the body of the call, with the ApiKey header when apiKey is set
     */
    public static Object[] call(int port, String method, String path, String apiKey) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + "/api/iidservice/" + path).openConnection();
        conn.setRequestMethod(method);
        conn.setReadTimeout(20000);
        if (apiKey != null) {
            conn.setRequestProperty("ApiKey", apiKey);
        }
        int status = conn.getResponseCode();
        InputStream in = (status < 400) ? conn.getInputStream() : conn.getErrorStream();
        String body = (in != null) ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : "";
        conn.disconnect();
        return new Object[] {status, body};
    }

    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long start = System.currentTimeMillis();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() - start > timeoutMs) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}
