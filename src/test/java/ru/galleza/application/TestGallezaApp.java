/*
 * Robolectric's application for these tests: it starts the backend once, when the class loads, and
 * clears DatabaseHelper's static sInstance before each onCreate, so every test's app builds its
 * own helper.
 */
package ru.galleza.application;

import java.lang.reflect.Field;

import ru.galleza.application.data.DatabaseHelper;

/**
 * Test support: Robolectric uses "Test" + the manifest's Application class when one exists. It
 * creates the application before the test class's static initialiser runs, so the stubs/ server
 * is started here first, before GallezaApp builds the services that read their hosts. Each test
 * gets a new application and files folder, so the database helper kept from the last one goes.
 */
public class TestGallezaApp extends GallezaApp {

	static {
		Backend.server();
	}

	@Override
	public void onCreate() {
		try {
			// Passing null as the receiver to set writes the static field; setAccessible allows
			// the write whatever the field's visibility.
			Field helper = DatabaseHelper.class.getDeclaredField("sInstance");
			helper.setAccessible(true);
			helper.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
