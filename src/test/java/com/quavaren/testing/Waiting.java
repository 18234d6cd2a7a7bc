package com.quavaren.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper while background work (AsyncTasks, servers, players) comes back to it; the
 * looper's clock moves on as real time does, so delayed messages come due too.
 */
public final class Waiting {
	private Waiting() {
	}

	public static void until(BooleanSupplier condition) {
		// Gives up after 10 seconds of wall-clock time.
		long end = System.currentTimeMillis() + 10_000;
		while (true) {
			// The looper's clock moves 10 ms per pass, matching the 10 ms sleep, so delayed
			// messages come due at about real pace.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			// Checked after the first idle, so work that is already posted can pass without any
			// sleep.
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
