/*
 * Application subclass that, on startup, builds the app-wide singletons (context, main-thread
 * event bus, service collector) and exposes them through static getters. It also starts the
 * third-party SDKs and loads a Tag Manager container in the background. A message handler turns a
 * push token into a send-token event posted on the bus. The static getters return null until
 * onCreate has run.
 */
package ru.galleza.application;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.yandex.metrica.YandexMetrica;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import ru.galleza.application.services.ServiceCollector;
import ru.galleza.application.services.TestBucketService;
import ru.galleza.application.services.TestPreorderService;
import ru.galleza.application.services.UserDataManager;
import ru.galleza.application.services.http.RequestCodesConstants;
import ru.galleza.application.services.http.events.request.OnSendTokenEvent;
import ru.galleza.application.utils.CryptoUtils;
import ru.galleza.application.utils.LanguageManager;
import ru.galleza.application.utils.LocaleUtils;

public class GallezaApp extends MultiDexApplication
{
	private static ServiceCollector serviceCollector;
	private static Bus eventBus;
	private static Context context;
	private static Handler mainAppHandler;

	private static final String API_KEY = "YOUR_YANDEX_METRICA_API_KEY";

	public static final int MSG_SEND_PUSH_TOKEN = 123;

	@Override
	public void onCreate()
	{
		super.onCreate();
		FacebookSdk.sdkInitialize(getApplicationContext());

		GallezaApp.context = getApplicationContext();
		// ThreadEnforcer.MAIN makes the bus reject register and post calls made off the main
		// thread, so every poster, including sendToken, must run there.
		GallezaApp.eventBus = new Bus(ThreadEnforcer.MAIN);

		LocaleUtils.init(this);

		// The collector is built after the bus so its services share that bus. The static service
		// getters below depend on this assignment.
		GallezaApp.serviceCollector = new ServiceCollector(eventBus);
		GallezaApp.serviceCollector.getUserDataManager().init(eventBus);

		// This runs after the context field is set because it reads getContext().
		CryptoUtils.getInstance().init(GallezaApp.getContext());

		YandexMetrica.activate(getApplicationContext(), API_KEY);
		YandexMetrica.enableActivityAutoTracking(this);

		// onCreate runs on the main thread, so the handler binds to the main looper. Its messages,
		// and the bus posts they trigger, therefore meet the bus thread rule.
		initHandler();

		TagManager tagManager = TagManager.getInstance(this);
		// This prefers a saved or network copy of the container and falls back to the bundled raw
		// resource.
		PendingResult<ContainerHolder> pending =
				tagManager.loadContainerPreferNonDefault(
						"GTM-XXXXXXX", R.raw.gtm_container);

		// The callback fires with a result within 3000 ms, even if the fetch is not finished by
		// then.
		pending.setResultCallback(new ResultCallback<ContainerHolder>() {
			@Override
			public void onResult(ContainerHolder containerHolder)
			{
				Container container = containerHolder.getContainer();

				// On failure the container values are not read at all.
				if (!containerHolder.getStatus().isSuccess()) {
					Log.e("GTM", "failure loading container");
					return;
				}

				String appName = container.getString("App Name");
				Log.d("GTM", "appName = " + appName);
			}
		}, 3000, TimeUnit.MILLISECONDS);
	}

	private void initHandler()
	{
		mainAppHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg)
			{
				// Only MSG_SEND_PUSH_TOKEN is handled, and its msg.obj must be a String or the
				// cast throws.
				switch (msg.what) {
					case MSG_SEND_PUSH_TOKEN:
						sendToken((String) msg.obj);
						break;
				}
				// Returning false lets the Handler's own handleMessage run too, which does nothing
				// here.
				return false;
			}
		});
	}

	public static Handler getMainAppHandler()
	{
		return mainAppHandler;
	}

	private void sendToken(String token)
	{
		// A null or empty token is dropped, and no event is posted.
		if (token == null || token.isEmpty()) {
			return;
		}

		String packageName = getPackageName();

		String language = LanguageManager.performLocaleLanguage(getApplicationContext(),
																Locale.getDefault().getLanguage());

		String version = null;

		PackageManager packageManager = getPackageManager();

		try {
			// For example, package "a.b" with versionName "1.2" gives "a.bv1.2". If the lookup
			// fails, version stays null and the event is still sent.
			version = packageName + "v" + packageManager.getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The event pairs the user's stored token from UserDataManager with the new push token.
		OnSendTokenEvent sendTokenEvent =
				new OnSendTokenEvent(RequestCodesConstants.SEND_TOKEN_REQUEST,
									 getUserDataManager().getToken(),
									 token, version, language);

		getEventBus().post(sendTokenEvent);
	}

	public static Context getContext()
	{
		return GallezaApp.context;
	}

	public static Bus getEventBus()
	{
		return GallezaApp.eventBus;
	}

	public static TestBucketService getBucketService()
	{
		return GallezaApp.serviceCollector.getBucketService();
	}

	public static TestPreorderService getPreorderServiceLocal()
	{
		return serviceCollector.getPreorderServiceLocal();
	}

	public static UserDataManager getUserDataManager()
	{
		return serviceCollector.getUserDataManager();
	}
}
