// Stand-in for Yandex AppMetrica (analytics). The served mobmetricalib refuses the app's placeholder
// API key at activate(), so the start would throw: this one keeps the events it is given.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class YandexMetrica {

	private static final List<String> EVENTS = new ArrayList<>();

	private YandexMetrica() {
	}

	public static void activate(Context context, String apiKey) {
	}

	public static void enableActivityAutoTracking(Application application) {
	}

	public static void reportEvent(String eventName) {
		EVENTS.add(eventName);
	}
}
