/*
 * Tests the settings screen together with the service it binds to. AppHost opens MainActivity,
 * steps the main looper and exposes the bound ForegroundRestService. Helpers find the scrolling
 * device rows by their text, tell selection from a translucent blue background, read the saved
 * preferences, and start the service on USB at a free port. The tests cover settings that are
 * enabled only once the screen is bound, Bluetooth and BLE lists and the selection they keep, what
 * Start saves and shows, a failed start and a repeated start, Stop, and the test buttons whose
 * HTTP calls appear in the output text.
 */
package de.renrator.iidservice;

import static de.renrator.StandInReaders.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import de.renrator.StandInReaders;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen as the app joins it: MainActivity bound to the real ForegroundRestService.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
    private AppHost host;
    /**
     * A free port found before each test; start() and several tests run the service on it.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // A ServerSocket on port 0 gets a free port from the OS, and closing it leaves the port
        // free for the service.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
    }

    @After
    public void tearDown() {
        host.close();
    }

    private SharedPreferences prefs() {
        // Reads the same preferences file the screen saves to, named by the preference_file_key
        // resource.
        return app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    private String key(int id) {
        return app.getString(id);
    }

    private MainActivity openBound() throws InterruptedException {
        MainActivity screen = host.open();
        // One 100 ms looper step lets the service connection arrive; until then the settings stay
        // disabled, as openShowsVersionAndEnablesSettingsOnceBound shows.
        host.step(100);
        return screen;
    }

    /** Starts the service on USB from the screen and waits the 5 s the screen waits. */
    private MainActivity start() throws Exception {
        MainActivity screen = openBound();
        screen.mRB_InterfaceHf.performClick();
        screen.mRB_PortUsb.performClick();
        screen.mEt_ServicePortNum.setText(String.valueOf(port));
        screen.mB_StartService.performClick();
        // This step hands the click's start request to the service.
        host.step(100);
        // The server looks its addresses up on a thread of its own.
        assertTrue(StandInReaders.waitFor(() -> host.service.getHostName() != null, 5000));
        // Advancing the looper clock, rather than sleeping, runs the screen's delayed update at
        // once.
        host.step(5000);
        return screen;
    }

    private static void assertSettings(MainActivity screen, boolean enabled) {
        // All eight controls must match, so one control left in the other state fails the check;
        // the stop and test buttons aren't checked.
        for (View view : new View[] {screen.mRB_InterfaceHf, screen.mRB_InterfaceUhf, screen.mRB_PortUsb, screen.mRB_PortBt,
                screen.mRB_PortBle, screen.mEt_ServicePortNum, screen.mCb_UseApiKey, screen.mB_StartService}) {
            assertEquals(enabled, view.isEnabled());
        }
    }

    private BluetoothDevice device(String mac, String name) {
        // getRemoteDevice gives a device for the MAC, and the shadow sets the name that the screen
        // filters on and shows.
        BluetoothDevice device = bluetooth.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    private static View row(MainActivity screen, String text) {
        // Returns the first direct child of the list whose subtree shows the text, so a match on a
        // nested label gives the whole row; null if no row matches.
        for (int i = 0; i < screen.mLL_scrollRoot.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            screen.mLL_scrollRoot.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return screen.mLL_scrollRoot.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean selected(View row) {
        // A row counts as selected only with a plain colour background of exactly argb(20, 0, 0,
        // 255); any other background, or none, reads as unselected.
        return row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor() == Color.argb(20, 0, 0, 255);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void openShowsVersionAndEnablesSettingsOnceBound() throws Exception {
        MainActivity screen = host.open();
        assertEquals("Version: 1.0 | 2023-02", text(screen.mTv_Title));
        assertSettings(screen, false);
        host.step(100);
        assertSettings(screen, true);
    }

    @Test
    public void bluetoothListsPensAndPocketsAndKeepsTheSelection() throws Exception {
        // Of three bonded devices only the PEN and POCKET names give rows, as the count of 2
        // shows.
        shadowOf(bluetooth).setBondedDevices(Set.of(device("00:11:22:33:44:01", "iID PEN 1"),
                device("00:11:22:33:44:02", "iID POCKET 2"), device("00:11:22:33:44:03", "Headset")));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        MainActivity screen = openBound();
        screen.mRB_PortBt.performClick();
        assertEquals(2, screen.mLL_scrollRoot.getChildCount());
        row(screen, "iID POCKET 2").performClick();
        assertTrue(selected(row(screen, "iID POCKET 2")));

        screen.mEt_ServicePortNum.setText(String.valueOf(port));
        screen.mB_StartService.performClick();
        // Start stores the chosen device's name and its MAC under separate keys.
        assertEquals("iID POCKET 2", prefs().getString(key(R.string.prefkey_portname), null));
        assertEquals("00:11:22:33:44:02", prefs().getString(key(R.string.prefkey_mac), null));

        // A new screen reads these back: the Bluetooth port stays checked, and only the saved
        // device's row is marked.
        screen = openBound();
        assertTrue(screen.mRB_PortBt.isChecked());
        assertTrue(selected(row(screen, "iID POCKET 2")));
        assertFalse(selected(row(screen, "iID PEN 1")));
    }

    @Test
    public void bleScansAndListsWearablesAndPens() throws Exception {
        shadowOf(bluetooth).setBondedDevices(Set.of(device("00:11:22:33:44:01", "Wearable 1"),
                device("00:11:22:33:44:02", "iID PEN 2"), device("00:11:22:33:44:03", "Headset")));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        MainActivity screen = openBound();
        screen.mRB_PortBle.performClick();
        // Choosing BLE registers the screen's own callback as the only scan callback.
        assertEquals(Set.of(screen.mScanCallback), shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks());
        // Before any scan result arrives, the bonded wearable and pen already give two rows, and
        // the headset none.
        assertEquals(2, screen.mLL_scrollRoot.getChildCount());

        // Results go straight to the callback: "iID wear 4" adds a row and "Phone" does not,
        // giving 3 rows; that row also shows its RSSI, since searching for -67 finds the same
        // view.
        screen.mScanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device("00:11:22:33:44:04", "iID wear 4"), null, -67, 0));
        screen.mScanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device("00:11:22:33:44:05", "Phone"), null, -50, 0));
        assertEquals(3, screen.mLL_scrollRoot.getChildCount());
        View row = row(screen, "iID wear 4");
        assertSame(row, row(screen, "-67"));
        row.performClick();
        assertTrue(selected(row));

        // Chosen again, BLE lists the device anew, and the selection went with the old rows.
        screen.mRB_PortUsb.performClick();
        screen.mRB_PortBle.performClick();
        screen.mScanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device("00:11:22:33:44:04", "iID wear 4"), null, -60, 0));
        // The new result gives a fresh row, found by its new RSSI -60, and that row is unmarked.
        assertFalse(selected(row(screen, "-60")));
    }

    @Test
    public void bleWithoutPermissionsShowsToastAndUnchecks() throws Exception {
        // This test grants no permissions, so BLE is refused with a toast and its radio button
        // goes back to unchecked.
        MainActivity screen = openBound();
        screen.mRB_PortBle.performClick();
        assertEquals("BLE search is not possible", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.mRB_PortBle.isChecked());
    }

    @Test
    public void startSavesSettingsRunsInForegroundAndShowsTheAddress() throws Exception {
        MainActivity screen = start();
        // start() picks HF and USB, saved as interface type 1356 and port type 4, and the port is
        // saved as typed.
        assertEquals(1356, prefs().getInt(key(R.string.prefkey_interfacetype), 0));
        assertEquals(4, prefs().getInt(key(R.string.prefkey_porttype), 0));
        assertEquals(port, prefs().getInt(key(R.string.prefkey_serviceportnum), 0));
        // The service went into the foreground with a notification titled by the
        // notification_title resource.
        Notification notification = shadowOf(host.service).getLastForegroundNotification();
        assertEquals(key(R.string.notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(text(screen.mTv_ServiceStatus), text(screen.mTv_ServiceStatus).startsWith(key(R.string.status_running) + "\nhttp://localhost:" + port));
        assertEquals(View.VISIBLE, screen.mCl_Running.getVisibility());
    }

    @Test
    public void settingsThatCannotBeSavedStartNothing() throws Exception {
        MainActivity screen = openBound();
        screen.mEt_ServicePortNum.setText("");
        // An empty port number is tried first, then Bluetooth with no device; the checks that
        // follow show that neither attempt saved the port or the started flag.
        screen.mB_StartService.performClick();
        screen.mEt_ServicePortNum.setText(String.valueOf(port));
        // Bluetooth with no device selected
        screen.mRB_PortBt.performClick();
        screen.mB_StartService.performClick();
        assertEquals("Settings could not be saved", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains(key(R.string.prefkey_serviceportnum)));
        assertFalse(prefs().getBoolean(key(R.string.prefkey_serviceStarted), false));
        assertSettings(screen, true);
    }

    @Test
    public void startThatFailsStopsTheServiceAndGivesTheSettingsBack() throws Exception {
        // Holding the port open here makes the server's bind fail while the test runs.
        try (ServerSocket taken = new ServerSocket(port)) {
            MainActivity screen = openBound();
            screen.mRB_PortUsb.performClick();
            screen.mEt_ServicePortNum.setText(String.valueOf(port));
            screen.mB_StartService.performClick();
            host.step(100);
            // The failed start leaves the service not running and stopped by itself; after 10000
            // ms of looper time the status reads stopped and the settings are usable again.
            assertFalse(host.service.isRunning());
            assertTrue(shadowOf(host.service).isStoppedBySelf());
            host.step(10000);
            assertEquals(key(R.string.status_stopped), text(screen.mTv_ServiceStatus));
            assertSettings(screen, true);
        }
    }

    @Test
    public void secondStartReplacesTheServer() throws Exception {
        start();
        int other;
        try (ServerSocket free = new ServerSocket(0)) {
            other = free.getLocalPort();
        }
        // A second start is sent by calling onStartCommand directly, with port type 4, interface
        // 1356 and another free port.
        Intent again = ForegroundRestService.getIntent(app).putExtra(key(R.string.prefkey_porttype), 4)
                .putExtra(key(R.string.prefkey_interfacetype), 1356).putExtra(key(R.string.prefkey_serviceportnum), other);
        host.service.onStartCommand(again, 0, 100);
        // The new port answers while the old one refuses connections, so the first server was
        // stopped, not kept alongside.
        assertEquals(200, call(other, "GET", "Version", RESTfulServer.ApiKey)[0]);
        assertThrows(IOException.class, () -> call(port, "GET", "Version", RESTfulServer.ApiKey));
    }

    @Test
    public void savedStartedStateRestartsTheServiceAndCloses() throws Exception {
        // commit writes synchronously, so the screen sees the flag as it opens.
        prefs().edit().putBoolean(key(R.string.prefkey_serviceStarted), true).putInt(key(R.string.prefkey_serviceportnum), port).commit();
        MainActivity screen = openBound();
        // With the started flag saved, the screen starts the service itself and finishes; until
        // steps the looper for up to 10000 ms waiting for that.
        assertTrue(host.until(screen::isFinishing, 10000));
        assertTrue(host.service.isRunning());
    }

    @Test
    public void stopEndsServerAndBringsTheSettingsBack() throws Exception {
        MainActivity screen = start();
        // Stop ends the server at once, so the next call can't connect, but the status shows
        // stopped only after 5000 ms of looper time.
        screen.mB_StopService.performClick();
        assertFalse(host.service.isRunning());
        assertThrows(IOException.class, () -> call(port, "GET", "Version", RESTfulServer.ApiKey));
        host.step(5000);
        assertEquals(key(R.string.status_stopped), text(screen.mTv_ServiceStatus));
        assertEquals(View.VISIBLE, screen.mCl_Parameters.getVisibility());
        assertSettings(screen, true);
    }

    @Test
    public void testServiceShowsTheVersionCall() throws Exception {
        MainActivity screen = start();
        // The service test calls Version and writes the URL, the response code and the body, each
        // indented one step deeper.
        screen.mB_TestService.performClick();
        assertTrue(host.until(() -> text(screen.mTv_ServiceOutput).contains("HTTP response code"), 5000));
        assertEquals("http://localhost:" + port + "/api/iidservice/Version\n\tHTTP response code : 200\n"
                + "\t\t{\"libraryVersion\":\"6.9\",\"serviceVersion\":\"1.0\",\"serviceReleaseDate\":\"2023-02\"}\n", text(screen.mTv_ServiceOutput));
    }

    @Test
    public void testReaderShowsTheThreeCallsTogether() throws Exception {
        // The DESKTOP reader is plugged in before start, so the reader test has a reader to
        // initialize.
        StandInReaders.plugInUsb(StandInReaders.DESKTOP);
        MainActivity screen = start();
        screen.mB_TestReader.performClick();
        // Waiting for Terminate, the last of the three calls, means the whole output is there
        // before it is checked from start to end.
        assertTrue(host.until(() -> text(screen.mTv_ServiceOutput).contains("doc/Terminate"), 10000));
        String url = "http://localhost:" + port + "/api/iidservice/doc/";
        String output = text(screen.mTv_ServiceOutput);
        assertTrue(output, output.startsWith(url + "Initialize\n\tHTTP response code : 200\n\t\ttrue\n\n" + url + "ReaderInfo\n\tHTTP response code : 200\n"));
        assertTrue(output, output.contains("\"hwInfo\":\"D3.22\""));
        assertTrue(output, output.endsWith("\n\n" + url + "Terminate\n\tHTTP response code : 200\n\t\ttrue\n"));
    }

    @Test
    public void liveOutputShowsRunningThenTheResult() throws Exception {
        MainActivity screen = start();
        // The call runs on its own thread because it blocks while the test steps the looper and
        // watches the output.
        Thread slow = new Thread(() -> {
            try {
                // With no reader initialized this retries for the 2 s timeout.
                call(port, "GET", "doc/legic/ReadPersonalBadge", RESTfulServer.ApiKey);
            } catch (IOException ignored) {
            }
        });
        slow.start();
        // Within 1500 ms, well before the 2 s of retries end, the output shows the call in
        // progress with its URI in lower case; the thread still being alive shows the call hasn't
        // returned.
        assertTrue(host.until(() -> text(screen.mTv_ServiceOutput).startsWith("Running...\nURI: doc/legic/readpersonalbadge"), 1500));
        assertTrue(slow.isAlive());
        assertTrue(host.until(() -> text(screen.mTv_ServiceOutput).contains("ResultCode: "), 5000));
        // The thread is joined so its call is over before tearDown closes the host.
        slow.join();
    }
}
