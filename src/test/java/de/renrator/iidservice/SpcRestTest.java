/*
 * Tests the spc routes of RESTfulServer, without an API key, against the reader loaded from the
 * StandInReaders.SPC file and plugged in on EeicLibrary's serial port name. Two tests each
 * initialize in one mode: raw mode with a data prefix and suffix, or MSS protocol mode. They send
 * ASCII and hex requests, poll spc/Receive for the answer, read the heartbeat and terminate. The
 * settings test changes port names and types and shows that they can't change once initialized.
 * Each test gets a new server on a free port, and after each one it is terminated and stopped.
 */
package de.renrator.iidservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.casioeurope.mis.edt.EeicLibrary;

import de.renrator.StandInReaders;

import java.io.File;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ReaderStandIn;

/**
 * The spc calls through RESTfulServer's routing, against the SPC reader stand-in on the serial
 * port (USB would also run the hotspot check, whose reads flush the input while it lasts).
 */
@RunWith(RobolectricTestRunner.class)
public class SpcRestTest {

    private RESTfulServer server;
    private int port;

    @Before
    public void startServer() throws Exception {
        ReaderStandIn.plugIn(EeicLibrary.SerialDevice.PORT_NAME, ReaderStandIn.load(new File(StandInReaders.SPC)));
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Arguments here: no key check, interface 1356, protocol 3, port type 52 and port name
        // "serial"; interfaceSettings reads the port name and type back.
        server = new RESTfulServer(port, false, null, 1356, 3, 52, "serial", RuntimeEnvironment.getApplication(), null);
    }

    @After
    public void stopServer() throws Exception {
        // Terminate runs first whatever state the test left, and its answer isn't checked.
        call("POST", "spc/Terminate");
        server.stop();
    }

    private Object[] call(String method, String path) throws Exception {
        return StandInReaders.call(port, method, path, null);
    }

    /**
     * Polls spc/Receive, which hands each item out once and only for a second.
     */
    private JSONObject receive() throws Exception {
        // A one-element array lets the lambda keep the last response, since a lambda can only
        // capture effectively final locals.
        Object[][] result = new Object[1][];
        assertTrue(StandInReaders.waitFor(() -> {
            try {
                result[0] = call("GET", "spc/Receive");
                // Only a 200 ends the polling; a 404 with nothing waiting, or a failed call, keeps
                // it going for up to 3000 ms.
                return (int) result[0][0] == 200;
            } catch (Exception e) {
                return false;
            }
        }, 3000));
        return new JSONObject((String) result[0][1]);
    }

    private void initializeRequestAndHeartbeat(String initialize) throws Exception {
        assertEquals("false", call("GET", "spc/IsInitialized")[1]);
        // Before Initialize there is nothing to receive, so the answer is 404.
        assertEquals(404, call("GET", "spc/Receive")[0]);
        assertEquals("true", call("POST", initialize)[1]);
        assertEquals("true", call("GET", "spc/IsInitialized")[1]);

        assertEquals(200, call("POST", "spc/SendSpcRequestAscii?request=READ")[0]);
        JSONObject data = receive();
        assertEquals("READ=E00401501234ABCD", data.getString("data"));
        // A second Receive right away gets 404, because the item was handed out once already.
        assertEquals(404, call("GET", "spc/Receive")[0]);

        // The bytes request takes its request as hex digits in requesthex.
        assertEquals(200, call("POST", "spc/SendSpcRequestBytes?requesthex=4E414D45")[0]);
        assertEquals("NAME=E00401501234ABCD", receive().getString("data"));

        // The pause gives the reader time to send a heartbeat before LastHeartbeat is asked for.
        Thread.sleep(1300);
        Object[] heartbeat = call("GET", "spc/LastHeartbeat");
        assertEquals(200, heartbeat[0]);
        JSONObject beat = new JSONObject((String) heartbeat[1]);
        assertEquals(0x00A1B2C3, beat.getInt("readerID"));
        assertEquals("OK", beat.getString("batteryStatus"));
        assertTrue(beat.getString("scriptName"), beat.getString("scriptName").startsWith("DoorScript"));

        assertEquals("true", call("POST", "spc/Terminate")[1]);
        assertTrue(StandInReaders.waitFor(() -> {
            try {
                return "false".equals(call("GET", "spc/IsInitialized")[1]);
            } catch (Exception e) {
                return false;
            }
        }, 2000));
        // After Terminate, a request is refused with 404.
        assertEquals(404, call("POST", "spc/SendSpcRequestAscii?request=READ")[0]);
    }

    @Test
    public void rawModeWithPrefixAndSuffix() throws Exception {
        // The prefix and suffix are URL-encoded single characters.
        initializeRequestAndHeartbeat("spc/Initialize?spcdataprefix=%3C&spcdatasuffix=%3E");
    }

    @Test
    public void mssProtocolMode() throws Exception {
        initializeRequestAndHeartbeat("spc/Initialize?usemssprotocol=true");
    }

    @Test
    public void interfaceSettings() throws Exception {
        JSONObject current = new JSONObject((String) call("GET", "spc/interface/CurrentSettings")[1]);
        assertEquals("serial", current.getString("portName"));
        assertEquals(52, current.getInt("portType"));
        assertEquals(2, new JSONObject((String) call("GET", "spc/interface/PossibleSettings")[1]).getJSONObject("portType").getInt("bluetooth"));

        // Port type 0 with a device path is accepted and echoed back; port type 7 gets 400 with
        // "error" in portType.
        Object[] changed = call("POST", "spc/interface/CurrentSettings?portname=/dev/ttyS1&porttype=0");
        assertEquals(200, changed[0]);
        assertEquals("/dev/ttyS1", new JSONObject((String) changed[1]).getString("portName"));
        Object[] refused = call("POST", "spc/interface/CurrentSettings?portname=x&porttype=7");
        assertEquals(400, refused[0]);
        assertEquals("error", new JSONObject((String) refused[1]).getString("portType"));

        // USB with no reader attached: the port never opens.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        call("POST", "spc/interface/CurrentSettings?portname=USB&porttype=4");
        assertEquals("false", call("POST", "spc/Initialize")[1]);

        call("POST", "spc/interface/CurrentSettings?portname=serial&porttype=52");
        call("POST", "spc/Initialize");
        // Once initialized on serial, even the current settings are refused with 400.
        assertEquals(400, call("POST", "spc/interface/CurrentSettings?portname=serial&porttype=52")[0]);
    }
}
