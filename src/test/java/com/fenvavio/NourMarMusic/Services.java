package com.fenvavio.NourMarMusic;

import static org.junit.Assert.fail;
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

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Runs services as Android does (each Intent to onStartCommand, IntentService work on its own
 * thread) and collects what they broadcast through LocalBroadcastManager.
 */
final class Services {

    /** Forgets the receivers that earlier tests' services registered. */
    static void resetBroadcasts() throws Exception {
        // LocalBroadcastManager keeps its singleton in this private static field. Nulling it makes
        // the next getInstance build a fresh one with no receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void await(BooleanSupplier condition) {
        // Gives up after 10000 ms, checking about every 10 ms.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Idle the main looper each round so queued broadcasts and main-thread work are
            // delivered before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the service the intent names and waits until it has stopped itself. */
    static void start(Intent intent) throws ClassNotFoundException {
        // The intent must name its component. A non-Service class throws ClassCastException.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        // Returns only after the service calls stopSelf. A service that never stops fails after
        // the timeout.
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    /** Runs each service that the code has started, in turn, until none is left. */
    static void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        // Started services may start more, so keep going until the queue is empty.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            start(intent);
        }
    }

    static final class Receiver extends BroadcastReceiver {
        /**
         * Receiving and the test's reads and clears may happen on different threads while a list
         * is being iterated.
         */
        final List<Intent> received = new CopyOnWriteArrayList<>();

        Receiver(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        /**
         * Returns the first match in arrival order, or null.
         */
        Intent find(String action) {
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            return null;
        }

        Intent await(String action) {
            Services.await(() -> find(action) != null);
            return find(action);
        }
    }
}
