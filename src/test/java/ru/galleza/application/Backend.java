/*
 * Test helpers shared by the Robolectric tests. One stub server runs per JVM, and its address goes
 * into the system property that the app reads for its hosts. fresh swaps the server for a new one
 * on the same port. idleUntil runs the main looper, where the app's replies and events arrive,
 * until a condition holds. Other helpers answer permission prompts, wait for the tab switch,
 * search view trees and save screenshots.
 */
package ru.galleza.application;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowActivity;

import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.app.activities.tabbed.TabsStackManger;
import ru.galleza.application.services.http.ApiHosts;
import ru.galleza.application.utils.Scheduller;
import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Test support: one stubs/ server per JVM, the app's setting pointed at it, and main-looper waits. */
public final class Backend {

	/**
	 * Held for the whole JVM. fresh replaces it, and every test class uses the same one.
	 */
	private static StubServer server;

	private Backend() {
	}

	/** Call from a test class's static initialiser, before the app's services read their hosts. */
	public static synchronized StubServer server() {
		// Later callers get the running server. synchronized keeps two classes loading at once
		// from starting two servers.
		if (server == null) {
			server = StubServer.start(0);
			System.setProperty(ApiHosts.PROPERTY, server.baseUrl());
		}
		return server;
	}

	/** A server with the data file's fresh state, on the same port (the app's hosts are fixed once read). */
	public static synchronized StubServer fresh() {
		// server() starts one first if none runs, so fresh also works as the first call.
		int port = server().port();
		server.stop();
		server = StubServer.start(port);
		return server;
	}

	/** Runs the main looper (where Retrofit and Otto deliver) until done, or fails after the timeout. */
	public static void idleUntil(BooleanSupplier done, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		// The condition is checked before each pass, so an already true one returns without
		// running the looper.
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			// Sleeps in real time so that work on other threads, such as network replies, can
			// finish before the next pass. The timeout also counts real time.
			SystemClock.sleep(20);
		}
	}

	/** Waits until the sync's delayed switch back to the results tab has run, so a later tap stays. */
	public static void tabsSettled(MainActivity main) {
		try {
			// Reads the private field by name. If the field is renamed, this fails as an
			// AssertionError.
			Field field = TabsStackManger.class.getDeclaredField("scheduller");
			field.setAccessible(true);
			Scheduller switching = (Scheduller) field.get(main.getTabsStackManager());
			idleUntil(() -> !switching.isActive(), 2000);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// Runs whatever the finished switch posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The user answers the permission prompt that the activity started: a grant is kept, and the
	 * answer reaches the activity as the platform hands it on, as the prompt's result.
	 */
	public static void answerPermissions(Activity activity, boolean granted) {
		ShadowActivity shadow = shadowOf(activity);
		// A one-element array, so the lambda can keep the intent it found.
		Intent[] prompt = {null};
		idleUntil(() -> {
			// Every started intent is taken from the queue, so other activities started meanwhile
			// are dropped.
			Intent next = shadow.getNextStartedActivity();
			if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
				prompt[0] = next;
			}
			return prompt[0] != null;
		}, 5000);
		String[] names = prompt[0].getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		int[] results = new int[names.length];
		// All asked permissions get the same answer.
		Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (granted) {
			// A grant is recorded before the result is delivered, so permission checks in the
			// activity's callback already see it.
			shadowOf(activity.getApplication()).grantPermissions(names);
		}
		shadow.receiveResult(prompt[0], Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether the view, or a view inside it, shows a text containing the wanted one. */
	public static boolean shows(View view, String wanted) {
		// Matches any text that contains the wanted string, so a partial title also counts.
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(wanted)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			// Searches depth-first and stops at the first match.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), wanted)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Saves a PNG of what the activity's window shows. */
	public static File screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		shadowOf(Looper.getMainLooper()).idle();
		// A window not laid out yet has zero size, so 1080 by 1920 is used instead.
		int width = root.getWidth() > 0 ? root.getWidth() : 1080;
		int height = root.getHeight() > 0 ? root.getHeight() : 1920;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Creates the missing folders for the file.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
