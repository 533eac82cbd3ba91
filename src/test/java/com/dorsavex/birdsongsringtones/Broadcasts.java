package com.dorsavex.birdsongsringtones;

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
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Records the app's local broadcasts of some actions, and plays Android's part while a test waits
 * for them: Robolectric only records the services that the code starts, so each one is created and
 * handed its intent here, and the main looper is idled so that broadcasts and posts arrive.
 */
final class Broadcasts extends BroadcastReceiver {
    /**
     * The id is static and never reset, so every start in the process gets a new, rising id.
     */
    private static int startId;
    /**
     * onReceive runs on the main looper during idle(). The queue keeps the arrival order.
     */
    private final BlockingQueue<Intent> received = new LinkedBlockingQueue<>();

    static Broadcasts listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Intents without categories match whatever the filter lists; this also admits broadcasts
        // tagged with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Broadcasts broadcasts = new Broadcasts();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(broadcasts, filter);
        return broadcasts;
    }

    /**
     * LocalBroadcastManager is a process-wide singleton: each test starts with a new one, so that
     * no receiver of an earlier test's services hears it.
     */
    static void reset() throws ReflectiveOperationException {
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The private field's name is relied on: if it is renamed, this throws
        // NoSuchFieldException. After this, the next getInstance builds a new manager.
        instance.set(null, null);
    }

    /**
     * Starts every service that the app has asked for since the last call, as Android does.
     */
    static void startServices() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Each recorded start is taken off the queue, so it runs once. Starts requested by a
        // service while starting are picked up in the same loop.
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> service =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Every intent gets a new service instance, created and then sent one start
                // command.
                Robolectric.buildService(service, intent).create().startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Plays Android's part for up to ten seconds or until the condition holds.
     */
    static void runUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked first, so one that already holds returns without starting or
        // idling anything.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            startServices();
            // Runs posted tasks and delivers the local broadcasts queued so far.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Pausing 5 ms lets work on other threads progress without a busy spin.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The next recorded broadcast, waiting for it as long as runUntil does.
     */
    Intent next() {
        runUntil(() -> !received.isEmpty());
        // runUntil has made the queue non-empty, so poll() never returns null here.
        return received.poll();
    }

    /**
     * The next recorded broadcast whose action is the given one; others are passed over.
     */
    Intent next(String action) {
        // Runs until a match or until runUntil times out. Skipped broadcasts are dropped, not kept
        // for later calls.
        for (Intent intent = next(); ; intent = next()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }
}
