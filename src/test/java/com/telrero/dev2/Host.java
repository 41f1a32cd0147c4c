package com.telrero.dev2;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Android does on a device: it runs the services that the app starts (one
 * instance a class until it stops itself), runs the main looper and records local broadcasts.
 */
final class Host {
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    private Host() {
    }

    private static Context application;

    /** The test's application; a new one (a new test) drops the last one's services and receivers. */
    static Context context() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            running.clear();
            try {
                final java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        return application;
    }

    /** Starts each service that was asked for since the last call, as Android would. */
    @SuppressWarnings("unchecked")
    static void runServices() {
        Intent intent;
        while ((intent = shadowOf((android.app.Application) context()).getNextStartedService()) != null) {
            final String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                running.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Runs the main looper and started services until done holds, for ten seconds at most. */
    static void await(BooleanSupplier done) {
        final long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Records the local broadcasts with the given actions. */
    static List<Intent> broadcasts(String... actions) {
        final List<Intent> received = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Waits for a broadcast with the given action among those recorded, and returns it. */
    static Intent awaitAction(List<Intent> received, String action) {
        await(() -> find(received, action) != null);
        return find(received, action);
    }

    private static Intent find(List<Intent> received, String action) {
        for (Intent intent : new ArrayList<>(received)) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }
}
