package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The tests' Android host: it starts the services the code asks for, which Robolectric only
 * records, keeping one instance per service class as Android does while they run.
 */
final class Host {
    /**
     * Keyed by class name, because start() finds the controller by the intent's component class
     * name; both paths must use getName() or a second controller would be built.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Shared by every service of this host, so start ids run 1, 2, 3… in call order, never reused.
     */
    private int startId;

    /**
     * LocalBroadcastManager keeps its instance in a static field, which would hand the receivers
     * of an earlier test's services to the next test.
     */
    Host() {
        try {
            // The reset runs before any listen() of this test, so receivers must be registered
            // after the Host is built.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<?> controller = services.get(serviceClass.getName());
        if (controller == null) {
            // create() runs onCreate once; later calls reuse this instance, as a running Android
            // service is reused.
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass.getName(), controller);
        }
        return (T) controller.get();
    }

    /**
     * Starts the given intent on its service, as startService does.
     */
    @SuppressWarnings("unchecked")
    void start(Intent intent) {
        try {
            // Creates the service first so the lookup below finds a controller; an intent without
            // a component fails here.
            service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Runs the main thread and every service started meanwhile until the condition holds.
     */
    void runUntil(BooleanSupplier condition) {
        // The 20 s wall-clock limit turns a hang into a "timed out" failure.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Posted results are delivered before the condition is checked, so a condition met by
            // them returns this round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Drained every round, so services started by other services, or by the one just
            // started, are run too.
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                start(intent);
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                // The pause lets services' background threads progress between rounds.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs until nothing is started and the main thread stays idle for a moment.
     */
    void runAll() {
        // An array so the lambda can move the start of the quiet period.
        long[] quietSince = {System.currentTimeMillis()};
        runUntil(() -> {
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null
                    || !shadowOf(Looper.getMainLooper()).isIdle()) {
                // Any pending start or queued main-thread work restarts the 300 ms window; with
                // the last work at t=1000 ms, this returns at the first check after 1300 ms.
                quietSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - quietSince[0] > 300;
        });
    }

    /**
     * Collects the local broadcasts of the given actions.
     */
    static List<Intent> listen(String... actions) {
        List<Intent> received = Collections.synchronizedList(new ArrayList<>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Broadcasts carrying the default category still match; one with any other category would
        // not.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        received.add(intent);
                    }
                }, filter);
        return received;
    }
}
