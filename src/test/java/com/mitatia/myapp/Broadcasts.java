package com.mitatia.myapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Records the local broadcasts of the given actions, as a receiver of the app would get them.
 */
class Broadcasts extends BroadcastReceiver {
    private final String prefix;
    final List<Intent> received = new ArrayList<>();

    Broadcasts(String prefix, String... actions) {
        this.prefix = prefix;
        // The manager is a process-wide singleton: a new one per test drops earlier tests' receivers.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException unknownManager) {
            throw new AssertionError(unknownManager);
        }
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(prefix + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    // Runs every looper until none has work left, so workers finish and broadcasts arrive.
    static void idle() {
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    List<Intent> all(String action) {
        List<Intent> matching = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(prefix + action)) {
                matching.add(intent);
            }
        }
        return matching;
    }

    // The one broadcast of the action.
    Intent only(String action) {
        List<Intent> matching = all(action);
        assertEquals(action + " broadcasts", 1, matching.size());
        return matching.get(0);
    }

    // Waits for a broadcast of the action that work off the loopers sends, and returns the first one.
    Intent await(String action) {
        for (int wait = 0; wait < 500 && all(action).isEmpty(); wait++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
        return all(action).get(0);
    }

    void clear() {
        received.clear();
    }
}
