package de.renrator.iidservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays Android's part for the screen: opens MainActivity, hands it the real
 * ForegroundRestService's binder when it binds, delivers its start requests to onStartCommand and
 * keeps the main looper running.
 */
final class AppHost {

    final ForegroundRestService service;
    private final ShadowApplication app;
    private ActivityController<MainActivity> screen;
    private int startId;

    AppHost() {
        Application context = RuntimeEnvironment.getApplication();
        app = shadowOf(context);
        service = Robolectric.buildService(ForegroundRestService.class).create().get();
        app.setComponentNameAndServiceForBindService(new ComponentName(context, ForegroundRestService.class), service.onBind(null));
    }

    /** Opens a new screen (create, start, resume), closing the last one; it binds once the looper runs. */
    MainActivity open() {
        closeScreen();
        screen = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        return screen.get();
    }

    /** Runs the main looper for ms of its clock in 50 ms slices, with short real sleeps between. */
    void step(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 50) {
            // bindService records its intent here as well; only a start carries the settings.
            for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
                if (intent.getExtras() != null) {
                    service.onStartCommand(intent, 0, ++startId);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** Steps until the condition holds, at most timeoutMs of real time. */
    boolean until(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step(50);
        }
        return true;
    }

    /** Closes the screen and stops the service's server. */
    void close() {
        closeScreen();
        service.stopExecution();
    }

    private void closeScreen() {
        if (screen != null) {
            screen.pause().stop().destroy();
            screen = null;
        }
    }
}
