/*
 * Tests the doc routes of RESTfulServer over real HTTP against the reader that
 * StandInReaders.DESKTOP names, plugged in on USB. Each test builds its own server on a free port
 * with API-key checking on, and stops it afterwards. Requests go through StandInReaders.call,
 * whose result the helpers read as status code then body text. Several tests change settings only
 * after Terminate and a short pause, because a settings change is refused while a reader is
 * initialized.
 */
package de.renrator.iidservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.renrator.StandInReaders;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The doc calls through RESTfulServer's routing, against the desktop reader stand-in on USB.
 */
@RunWith(RobolectricTestRunner.class)
public class DocRestTest {

    private static final String KEY = "TEST_KEY";
    private RESTfulServer server;
    private int port;

    @Before
    public void startServer() throws Exception {
        StandInReaders.plugInUsb(StandInReaders.DESKTOP);
        // A ServerSocket on port 0 gets a free port from the OS; closing it at once leaves that
        // port for RESTfulServer to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Arguments as used here: the port, key checking on with KEY, interface type 1356,
        // protocol type 3, port type 4 and port name "USB"; timeoutAndInterfaceSettings reads
        // these last four back from CurrentSettings.
        server = new RESTfulServer(port, true, KEY, 1356, 3, 4, "USB", RuntimeEnvironment.getApplication(), null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Object[] call(String method, String path) throws Exception {
        return StandInReaders.call(port, method, path, KEY);
    }

    /**
     * A status other than 200 fails with the body as the message, so a failure shows the server's
     * own error text; otherwise the body is parsed as a JSON object.
     */
    private JSONObject json(String method, String path) throws Exception {
        Object[] result = call(method, path);
        assertEquals(result[1].toString(), 200, result[0]);
        return new JSONObject((String) result[1]);
    }

    @Test
    public void preflightApiKeyVersionAndUnknownPaths() throws Exception {
        // The OPTIONS preflight gets 204 with no key, while a missing or wrong key on Version gets
        // 400.
        Object[] preflight = StandInReaders.call(port, "OPTIONS", "doc/Identify", null);
        assertEquals(204, preflight[0]);

        assertEquals(400, StandInReaders.call(port, "GET", "Version", null)[0]);
        assertEquals(400, StandInReaders.call(port, "GET", "Version", "WRONG")[0]);
        JSONObject version = json("GET", "Version");
        assertEquals("6.9", version.getString("libraryVersion"));
        assertEquals("1.0", version.getString("serviceVersion"));

        // An unknown route answers 400 with a body starting "NOT FOUND:"; 404 in these tests comes
        // from routed calls that fail, such as a missing tag or an unreadable value.
        Object[] unknown = call("GET", "doc/Nothing");
        assertEquals(400, unknown[0]);
        assertTrue((String) unknown[1], ((String) unknown[1]).startsWith("NOT FOUND:"));
    }

    @Test
    public void initializeReaderInfoAndTerminate() throws Exception {
        assertEquals("false", call("GET", "doc/IsConnected")[1]);
        assertEquals("true", call("POST", "doc/Initialize")[1]);
        assertEquals("true", call("GET", "doc/IsConnected")[1]);

        JSONObject info = json("GET", "doc/ReaderInfo");
        assertEquals(0x0012D687, info.getInt("readerID"));
        assertEquals("D3.22", info.getString("hwInfo"));
        JSONObject details = info.getJSONObject("hwInfoDetails");
        assertEquals(0x31, details.getInt("deviceType"));
        assertEquals("4.7.2", details.getString("fwInfo"));
        assertTrue(details.getBoolean("isUhfReader"));

        assertEquals("true", call("POST", "doc/Terminate")[1]);
        // The disconnect may not be visible the moment Terminate answers, so IsConnected is polled
        // for up to 2000 ms, and a failed call counts as not yet.
        assertTrue(StandInReaders.waitFor(() -> {
            try {
                return "false".equals(call("GET", "doc/IsConnected")[1]);
            } catch (Exception e) {
                return false;
            }
        }, 2000));
    }

    @Test
    public void identifyHfThenUhfSortedByRssi() throws Exception {
        call("POST", "doc/Initialize");
        JSONObject hf = json("GET", "doc/Identify");
        assertEquals(1356, hf.getInt("interfaceType"));
        assertEquals("E0040150AABBCC01", hf.getJSONObject("scanResult").getString("TagID"));
        call("POST", "doc/Terminate");

        // Terminate has to take effect before a settings change is accepted, which the pause
        // allows for.
        Thread.sleep(200);
        // Switching interfacetype to 868 also sets protocolType to 4, as the returned settings
        // show.
        JSONObject settings = json("POST", "doc/interface/CurrentSettings?portname=USB&porttype=4&interfacetype=868");
        assertEquals(4, settings.getInt("protocolType"));
        call("POST", "doc/Initialize");
        // On UHF, scanResult is an array, not an object: two tags, with the one on antenna 1 first
        // because its RSSI is higher.
        JSONArray tags = json("GET", "doc/Identify").getJSONArray("scanResult");
        assertEquals(2, tags.length());
        JSONObject strongest = tags.getJSONObject(0);
        assertEquals("3000", strongest.getJSONObject("TagID").getString("PC"));
        assertEquals("E28011606000020512345678", strongest.getJSONObject("TagID").getString("UII"));
        assertEquals(1, strongest.getInt("antennaNumber"));
        assertEquals(2, tags.getJSONObject(1).getInt("antennaNumber"));
        assertTrue(strongest.getDouble("RSSI") > tags.getJSONObject(1).getDouble("RSSI"));

        // A reader with no UHF tag in its field
        call("POST", "doc/Terminate");
        Thread.sleep(200);
        // plugInUsb swaps the USB reader while the server keeps running; the next Initialize opens
        // the new one.
        StandInReaders.plugInUsb(StandInReaders.SPC);
        call("POST", "doc/Initialize");
        assertEquals(404, call("GET", "doc/Identify")[0]);
    }

    @Test
    public void readAndWriteBytesAndTheirRefusals() throws Exception {
        call("POST", "doc/Initialize");
        // The template takes route, page, start byte and a last query part; spaces in the tag ID
        // become %20 only after formatting, so the server gets the ID with its spaces.
        String tag = "doc/%s?tagid=E0 04 01 50 12 34 56 78&pagenum=%d&frombyte=%d&%s";
        JSONObject read = json("GET", String.format(tag, "ReadBytes", 0, 2, "lengthbytes=3").replace(" ", "%20"));
        assertEquals("223344", read.getString("data"));

        // Writing AABB at byte 2 of page 1, then reading 5 bytes from byte 0, gives 0000AABB00:
        // the untouched bytes read as 00.
        json("POST", String.format(tag, "WriteBytes", 1, 2, "data=AABB").replace(" ", "%20"));
        assertEquals("0000AABB00", json("GET", String.format(tag, "ReadBytes", 1, 0, "lengthbytes=5").replace(" ", "%20")).getString("data"));

        // Read-only page, a range past the page, and a tag that is not in the field
        assertEquals(404, call("POST", String.format(tag, "WriteBytes", 2, 0, "data=00").replace(" ", "%20"))[0]);
        // Byte 6 plus 4 bytes runs past the end of page 0, so the read is refused with 404 instead
        // of being cut short.
        assertEquals(404, call("GET", String.format(tag, "ReadBytes", 0, 6, "lengthbytes=4").replace(" ", "%20"))[0]);
        assertEquals(404, call("GET", "doc/ReadBytes?tagid=E0040150FFFFFFFF&pagenum=0&frombyte=0&lengthbytes=1")[0]);
    }

    @Test
    public void timeoutAndInterfaceSettings() throws Exception {
        assertEquals("2000", call("GET", "doc/Timeout")[1]);
        // A numeric value is stored and read back, while a non-numeric one answers 404.
        assertEquals(200, call("POST", "doc/Timeout?value=3000")[0]);
        assertEquals("3000", call("GET", "doc/Timeout")[1]);
        assertEquals(404, call("POST", "doc/Timeout?value=soon")[0]);

        JSONObject current = json("GET", "doc/interface/CurrentSettings");
        assertEquals("USB", current.getString("portName"));
        assertEquals(4, current.getInt("portType"));
        assertEquals(1356, current.getInt("interfaceType"));
        assertEquals(3, current.getInt("protocolType"));
        // PossibleSettings maps interface names to their codes, and UHF maps to 868.
        assertEquals(868, json("GET", "doc/interface/PossibleSettings").getJSONObject("interfaceType").getInt("UHF"));

        // A refused change answers 400, with "error" in the JSON field that was rejected.
        Object[] badInterface = call("POST", "doc/interface/CurrentSettings?portname=USB&porttype=4&interfacetype=999");
        assertEquals(400, badInterface[0]);
        assertEquals("error", new JSONObject((String) badInterface[1]).getString("interfaceType"));
        Object[] badPort = call("POST", "doc/interface/CurrentSettings?portname=USB&porttype=9&interfacetype=1356");
        assertEquals("error", new JSONObject((String) badPort[1]).getString("portType"));

        call("POST", "doc/Initialize");
        // The same request that worked before Initialize is now refused, since settings can't
        // change while a reader is initialized.
        assertEquals(400, call("POST", "doc/interface/CurrentSettings?portname=USB&porttype=4&interfacetype=868")[0]);
    }

    @Test
    public void legicBadgeTelidSensorDataAndNoTag() throws Exception {
        call("POST", "doc/Initialize");
        // The LEGIC badge ID comes back as one string of two numbers joined by " | ".
        assertEquals("16909060 | 567", json("GET", "doc/legic/ReadPersonalBadge").getString("badgeIdLEGIC"));

        JSONObject sensor = json("GET", "doc/telidtransponder/GetSensorData");
        assertEquals("123456", sensor.getString("serialNumber"));
        assertEquals("1E240", sensor.getString("serialNumberHex"));
        JSONArray values = sensor.getJSONArray("measurements").getJSONObject(0).getJSONArray("values");
        assertEquals("23.1", values.getJSONObject(0).getString("magnitude"));
        assertEquals("°C", values.getJSONObject(0).getString("unit"));
        assertEquals("RH", values.getJSONObject(1).getString("symbol"));
        assertEquals("TELID product group 0xFF: temperature, humidity", sensor.getString("description"));

        // The LEGIC call restored the settings: the HF identify still finds the TELID tag first.
        assertEquals("E0040150AABBCC01", json("GET", "doc/Identify").getJSONObject("scanResult").getString("TagID"));
        call("POST", "doc/Terminate");
        Thread.sleep(200);
        // With protocol type 4 on the HF interface, Identify finds no tag and answers 404.
        json("POST", "doc/interface/CurrentSettings?portname=USB&porttype=4&interfacetype=1356&protocoltype=4");
        call("POST", "doc/Initialize");
        assertEquals(404, call("GET", "doc/Identify")[0]);
    }
}
