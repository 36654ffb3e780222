package com.prireria;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prireria.logic.application.SEAApplication;
import com.prireria.logic.data.DataStore;
import com.prireria.logic.data.Definitions;
import com.prireria.logic.events.TMUIEventManager;
import com.prireria.logic.service.AlertManagerService;
import com.prireria.ui.base.BaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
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
        resetAppState();
        server = new RestServer(0);
        app = (SEAApplication) RuntimeEnvironment.getApplication();
        app.getSharedData().edit().putString(Definitions.cBaseUrl, server.getUrl()).commit();
        app.onCreate();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        resetAppState();
    }

    /**
     * DataStore, the pending UI events, the foreground flag and the alert start time live in
     * statics that outlive a test's application; clears them.
     */
    private static void resetAppState() throws Exception {
        DataStore.getInstance().destory();
        BaseActivity.isOnForground = false;
        setStatic(TMUIEventManager.class, "mInstance", null);
        setStatic(AlertManagerService.class, "mAlertStartTime", 0L);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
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
