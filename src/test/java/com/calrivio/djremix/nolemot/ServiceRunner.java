package com.calrivio.djremix.nolemot;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for started services under Robolectric, which only records them: each
 * started intent goes to its service, created once and kept running like on a device.
 */
final class ServiceRunner {
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    /**
     * Robolectric keeps the support library's statics from test to test: each test starts with a
     * LocalBroadcastManager of its own application, as a new process would, so services and
     * receivers of earlier tests hear nothing of it.
     */
    ServiceRunner() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Delivers intent to its service's onStartCommand and returns the service. */
    @SuppressWarnings("unchecked")
    <T extends Service> T deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<T> controller = (ServiceController<T>) running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<T>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        return controller.get();
    }

    /** Destroys the running service of that class, as Android does when it stops. */
    void destroy(Class<? extends Service> type) {
        running.remove(type.getName()).destroy();
    }

    /** Delivers every service intent started since the last call. */
    void deliverStarted() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = application.getNextStartedService()) != null; )
            deliver(intent);
    }

    /**
     * Delivers started services and runs the main looper, where broadcasts and task results
     * arrive, until condition holds; fails after about ten seconds.
     */
    void runUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            deliverStarted();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                break;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
