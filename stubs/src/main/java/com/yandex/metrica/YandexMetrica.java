// Stand-in for Yandex AppMetrica (analytics). The served mobmetricalib refuses the app's placeholder
// API key at activate(), so the start would throw: this one takes the calls and sends nothing.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

public final class YandexMetrica {

	private YandexMetrica() {
	}

	public static void activate(Context context, String apiKey) {
	}

	public static void enableActivityAutoTracking(Application application) {
	}

	public static void reportEvent(String eventName) {
	}
}
