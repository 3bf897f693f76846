/*
 * Helpers shared by the Robolectric tests: reset() runs in each test's setup before anything
 * touches the singletons, and await() lets background threads and the main looper work together
 * until a condition holds.
 */
package com.nordador.twoway.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nordador.twoway.android.model.QueueHub;
import com.nordador.twoway.android.model.ServerConfig;
import com.nordador.twoway.android.network2.HeartbeatSender;
import com.nordador.twoway.android.state.AppState;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared test steps: a fresh app state per test, and waiting while the main looper runs. */
final class Harness {
    private Harness() { }

    /** The app's singletons outlive a test in Robolectric's sandbox: each test starts anew. */
    static void reset() throws Exception {
        // Each class must keep a static field named instance; if one is renamed, every test fails
        // in setUp with NoSuchFieldException.
        for (Class<?> type : new Class<?>[] {AppState.class, ServerConfig.class, QueueHub.class, HeartbeatSender.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            // A static field takes null as its owner in Field.set.
            instance.set(null, null);
        }
        // No test reaches the real web service: a port on this machine where nothing listens.
        System.setProperty("twoway.api.base", "http://127.0.0.1:1");
        // Robolectric can't open the chirp files by itself: it is told their length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    /** Runs the main looper, 20 ms of its clock a step, until the condition holds (10 s at most). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each step, so one that already holds returns at once
        // without moving the looper.
        for (int step = 0; !condition.getAsBoolean(); step++) {
            // 500 steps of 20 ms make the 10 s limit.
            if (step == 500) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The real sleep gives other threads wall-clock time, which idleFor alone does not,
            // because it only moves the looper's clock.
            Thread.sleep(20);
        }
    }
}
