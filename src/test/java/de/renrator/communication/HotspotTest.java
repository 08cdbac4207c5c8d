/*
 * Starts the REST server on a free local port with the desktop reader plugged in over USB, posts
 * Initialize, and waits until the profile manager's Hotspot setting reads 0. The shadow below
 * makes WifiManager report the hotspot on, so the checker has something to turn off.
 */
package de.renrator.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.wifi.WifiManager;

import com.symbol.emdk.ProfileManager;

import de.renrator.StandInReaders;
import de.renrator.iidservice.RESTfulServer;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * A D3.22 reader connected on USB makes ReaderHotspotChecker turn the hotspot off through EMDK.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HotspotTest.ShadowHotspotOn.class)
public class HotspotTest {

    /** WifiManager whose hidden getWifiApState() reports the hotspot on (13). */
    @Implements(WifiManager.class)
    public static class ShadowHotspotOn extends ShadowWifiManager {
        @Implementation
        protected int getWifiApState() {
            return 13;
        }
    }

    @Test
    public void d322ReaderOnUsbTurnsTheHotspotOff() throws Exception {
        StandInReaders.plugInUsb(StandInReaders.DESKTOP);
        int port;
        // Port 0 makes the system pick a free port, which is read and then released so the server
        // can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        RESTfulServer server = new RESTfulServer(port, false, null, 1356, 3, 4, "USB", RuntimeEnvironment.getApplication(), null);
        try {
            assertEquals("true", StandInReaders.call(port, "POST", "doc/Initialize", null)[1]);
            // The hotspot is turned off after Initialize has answered, so the test polls for up to
            // 5 s instead of checking once.
            assertTrue(StandInReaders.waitFor(() -> "0".equals(ProfileManager.getDeviceSetting("Hotspot")), 5000));
        } finally {
            server.stop();
        }
    }
}
