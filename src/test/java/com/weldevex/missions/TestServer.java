package com.weldevex.missions;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;

import com.weldevex.missions.model.entity.User;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Test rule: starts the stub missions server (stubs/) on a free port and points the app at it
 * (missions.baseUrl, missions.homeBaseApiBaseUrl) for one test.
 */
public class TestServer extends ExternalResource {

	private StubServer server;

	@Override
	protected void before() throws Throwable {
		AppRun.forgetFileProviderRoots();
		server = StubServer.start(0);
		System.setProperty("missions.baseUrl", server.baseUrl());
		System.setProperty("missions.homeBaseApiBaseUrl", server.baseUrl());
	}

	@Override
	protected void after() {
		settle();
		// animations run out: nineoldandroids keeps the running ones per thread and starts no frames while it has
		// some, but the next test's looper drops the frames still queued, which would freeze every later animation
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		settle();
		server.stop();
		System.clearProperty("missions.baseUrl");
		System.clearProperty("missions.homeBaseApiBaseUrl");
	}

	/**
	 * Runs the main looper until the requests and tasks running in the background have ended (at most 10 s) and their
	 * answers have been handled: a step that follows sees all that the previous one set off, and at the end of a test
	 * none of it reaches the next test's database or screens.
	 */
	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 10000;
		do {
			ShadowLooper.idleMainLooper();
			LockSupport.parkNanos(10_000_000);
		} while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle())
				&& System.currentTimeMillis() < end);
	}

	public StubServer get() {
		return server;
	}

	/**
	 * Signs in through User.signIn, as the login screen does, and waits for the server's answer.
	 */
	public static User signIn(String email, String password) throws InterruptedException {
		boolean[] done = new boolean[1];
		User.signIn(Robolectric.buildActivity(Activity.class).setup().get(), email, password, (success, error) -> {
			assertTrue("sign-in failed", success);
			done[0] = true;
		});
		waitFor(() -> done[0]);
		return User.getLoggedUser();
	}

	/**
	 * Runs the main looper until the condition holds (at most 30 s, for slow machines): requests run on worker threads
	 * and post their answers there.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
}
