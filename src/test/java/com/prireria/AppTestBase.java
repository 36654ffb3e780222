package com.prireria;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prireria.logic.application.SEAApplication;
import com.prireria.logic.data.Definitions;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import restserver.RestServer;

/**
 * Starts the stand-in REST server on a free port and points the app at it through the "BaseUrl"
 * setting that SEAApplication.onCreate reads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected RestServer server;
    protected SEAApplication app;

    @Before
    public void startServer() throws Exception {
        server = new RestServer(0);
        app = (SEAApplication) RuntimeEnvironment.getApplication();
        app.getSharedData().edit().putString(Definitions.cBaseUrl, server.getUrl()).commit();
        app.onCreate();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (network answers arrive on it). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached in time");
    }
}
