/*
 * Drives the settings screen the way a user would to start the REST service on a reader that
 * StandInReaders.plugInUsb attaches on USB. It then keeps stepping the Robolectric main looper so
 * the service can answer real HTTP requests. System properties choose the reader file, interface,
 * port and API-key use. The loop prints the status and output text each time they change, until
 * the given number of seconds has passed, or forever when that number is 0.
 */
package de.renrator.iidservice;

import de.renrator.StandInReaders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app with the reader stand-in on USB and serves its REST API (not part of the test run):
 * mvn -q test -Dtest=AppStart [-Dreader=FILE] [-Dinterface=hf|uhf] [-Dserviceport=19813]
 * [-Duseapikey=true|false] [-Dapikey=KEY] [-Dseconds=0 (until Ctrl-C)]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void serve() throws Exception {
        long seconds = Long.parseLong(System.getProperty("seconds", "0"));
        StandInReaders.plugInUsb(System.getProperty("reader", StandInReaders.DESKTOP));
        AppHost host = new AppHost();
        MainActivity screen = host.open();
        // One looper step lets the screen bind to the service before any setting is clicked, as
        // MainActivityTest also does.
        host.step(100);

        boolean hf = "hf".equalsIgnoreCase(System.getProperty("interface", "uhf"));
        (hf ? screen.mRB_InterfaceHf : screen.mRB_InterfaceUhf).performClick();
        screen.mRB_PortUsb.performClick();
        screen.mEt_ServicePortNum.setText(System.getProperty("serviceport", "19813"));
        boolean useApiKey = Boolean.parseBoolean(System.getProperty("useapikey", "true"));
        // Each click toggles the checkbox, so it is clicked only when its state differs from the
        // wanted one.
        if (screen.mCb_UseApiKey.isChecked() != useApiKey) {
            screen.mCb_UseApiKey.performClick();
        }
        screen.mEt_ApiKeyValue.setText(System.getProperty("apikey", RESTfulServer.ApiKey));
        screen.mB_StartService.performClick();

        String shown = "";
        long end = System.currentTimeMillis() + seconds * 1000;
        // With seconds 0 the condition is always true and the loop runs until the process is
        // stopped; seconds 5 ends it about 5000 ms after start.
        while (seconds == 0 || System.currentTimeMillis() < end) {
            host.step(100);
            Thread.sleep(90);
            String now = screen.mTv_ServiceStatus.getText() + "\n" + screen.mTv_ServiceOutput.getText();
            if (!now.equals(shown)) {
                System.out.println(now);
                shown = now;
            }
        }
        host.close();
    }
}
