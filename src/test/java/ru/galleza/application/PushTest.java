/*
 * Tests push handling against a server that Backend starts once per class and resets before each
 * test. The first test installs Play services packages so the app can register a push id, signs
 * in, clears the stored registration and starts MainActivity again. It then checks the fields of
 * the second push-token record the server got. The other two tests feed a GCM broadcast and an FCM
 * service start straight in, and read the posted notification from the shadow NotificationManager.
 */
package ru.galleza.application;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.app.fragments.NewAppDialogFragment;
import ru.galleza.application.gcm.FcmService;
import ru.galleza.application.gcm.GCMRegistrator;
import ru.galleza.application.gcm.GcmIntentService;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The push id goes to the server on start; GCM and FCM messages show notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Taken from Backend.fresh() before each test, so pushTokens() is read from the handle of the
	 * current test.
	 */
	private StubServer server;

	@BeforeClass
	public static void server() {
		// Started once for the whole class; setUp only calls fresh() on it per test.
		Backend.server();
	}

	@Before
	public void setUp() {
		server = Backend.fresh();
	}

	/**
	 * Installs Play services and the Play Store as GooglePlayServicesUtil checks them: signed with
	 * the Google certificate that play-services-basement 8.4.0 holds, and not older than it.
	 */
	static void installPlayServices() throws Exception {
		// Reads the first entry of the library's static certificate array by reflection, so the
		// installed packages carry a signature the check accepts without the test holding
		// certificate bytes of its own.
		Field known = Class.forName("com.google.android.gms.common.zzd$zzd").getDeclaredField("zzafK");
		known.setAccessible(true);
		Method bytes = Class.forName("com.google.android.gms.common.zzd$zza").getDeclaredMethod("getBytes");
		bytes.setAccessible(true);
		Signature google = new Signature((byte[]) bytes.invoke(Array.get(known.get(null), 0)));
		// Both packages get the same signature, version code and enabled ApplicationInfo, since
		// the check looks at both.
		for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			info.versionCode = 8487000;
			info.signatures = new Signature[] {google};
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = name;
			info.applicationInfo.enabled = true;
			// installPackage on the shadow PackageManager makes the package visible to lookups
			// within the current test's Application only.
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
		// Analytics then asks Play services for the advertising id; no service answers here.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
	}

	@Test
	public void startWithPlayServicesSendsNewPushIdToServer() throws Exception {
		installPlayServices();
		// The sign-in activity is taken all the way to destroyed, so the setup() below makes a new
		// MainActivity rather than resuming this one.
		ProfileTest.signIn("ivanov@example.com", "Passw0rd!").pause().stop().destroy();
		// signing in sends the id that the first start registered
		Backend.idleUntil(() -> server.pushTokens().size() == 1, 5000);
		// Saved before the restart: the wait below picks the record carrying this token, which
		// tells the start's own send apart from the later sign-in that carries a new token.
		String userToken = GallezaApp.getUserDataManager().getToken();
		Context app = RuntimeEnvironment.getApplication();
		// As after an app update: the stored id no longer counts, so the next start registers anew.
		app.getSharedPreferences(GCMRegistrator.REGISTRATION_PROPERTY, Context.MODE_PRIVATE).edit().clear().commit();

		// setup() runs create, start and resume; with the stored registration cleared, this start
		// registers again and sends the new id.
		Robolectric.buildActivity(MainActivity.class).setup();
		// the start's own send (the form then signs in again by itself, with a new token)
		Backend.idleUntil(() -> server.pushTokens().size() > 1 && userToken.equals(server.pushTokens().get(1).get("token")), 5000);
		// Index 1 is the second record, because index 0 is the one sent at the sign-in above.
		Map<String, String> sent = server.pushTokens().get(1);
		// The id sent must equal the one stored now, that is, the fresh registration and not the
		// first one.
		assertEquals(GCMRegistrator.getInstance().getRegistrationId(app), sent.get("pntoken"));
		assertEquals("ru.galleza.applicationv1.0", sent.get("applicationId"));
		assertEquals("en", sent.get("lang"));
		assertEquals("1", sent.get("platform"));
		assertEquals("1", sent.get("account"));
	}

	@Test
	public void gcmMessageShowsNotification() {
		Application app = RuntimeEnvironment.getApplication();
		// The category is the app's own package, so the app's receiver matches the broadcast;
		// idling the main looper then delivers it.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("message", "Результат готов"));
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver passes the message on by starting GcmIntentService; the test reads that
		// intent from the shadow and runs the service itself.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		// handleIntent runs the service's work on this thread, so the notification already exists
		// when the next line reads it.
		Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
		Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals("Результат готов", shown.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void fcmMessageShowsNotificationOpeningNewAppStorePage() {
		Application app = RuntimeEnvironment.getApplication();
		// create() and then startCommand(0, 1), with flags 0 and start id 1, drive the service
		// with the message intent built here.
		Robolectric.buildService(FcmService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
				.putExtra("title", "Новое приложение").putExtra("message", "Установите")).create().startCommand(0, 1);
		// The FCM path posts under id 0, not under the GCM path's NOTIFICATION_ID.
		Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
		assertEquals("Новое приложение", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Установите", shown.extras.getString(Notification.EXTRA_TEXT));
		// The tap target is the intent saved inside the PendingIntent, a market URI for
		// NEW_APP_PACKAGE.
		assertEquals(Uri.parse("market://details?id=" + NewAppDialogFragment.NEW_APP_PACKAGE),
				shadowOf(shown.contentIntent).getSavedIntent().getData());
	}
}
