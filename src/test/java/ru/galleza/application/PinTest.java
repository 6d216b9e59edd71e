/*
 * Checks PIN setup and PIN or fingerprint sign-in against a fresh stub server. signInWithPin signs
 * in through SignInTest, answers an SMS step when it appears with the server's last code, then
 * builds the PinRegistrtationActivity the main screen asked for and types the PIN twice. reopen
 * destroys SignInTest.app and builds a new MainActivity, waiting for a resumed PinLoginFragment;
 * keys types digits by looking up view ids named num0 to num9 at run time.
 */
package ru.galleza.application;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import ru.galleza.application.app.activities.PinRegistrtationActivity;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.app.fragments.PinLoginFragment;
import ru.galleza.application.app.fragments.finger.FingerprintDialogFragment;
import ru.galleza.application.services.UserDataManager;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Setting a PIN after sign-in, PIN sign-in after a restart, fingerprint sign-in. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {

	static {
		// Runs at class load, before any @Before method.
		Backend.server();
	}

	private StubServer server;

	@Before
	public void setUp() {
		// Kept so signInWithPin can read SMS codes from the same server the app talks to.
		server = Backend.fresh();
	}

	static void keys(android.app.Activity activity, String digits) {
		for (char c : digits.toCharArray()) {
			// Each character must have a matching num view; any other character finds no view and
			// the click throws.
			activity.findViewById(activity.getResources().getIdentifier("num" + c, "id", activity.getPackageName())).performClick();
		}
	}

	/** Signs in with the PIN switch on (its default) and sets the PIN on the screen that follows. */
	static MainActivity signInWithPin(StubServer server, String login, String password, String pin) {
		MainActivity main = SignInTest.start();
		SignInTest.signIn(main, login, password);
		View sms = main.findViewById(R.id.smsContainer);
		// Waits for whichever comes first, the SMS field showing or a started activity, since a
		// sign-in may or may not need a code.
		Backend.idleUntil(() -> sms.isShown() || shadowOf(main).peekNextStartedActivity() != null, 8000);
		if (sms.isShown()) {
			((EditText) main.findViewById(R.id.smsCode)).setText(server.lastSmsCode(login));
			main.findViewById(R.id.buttonLogin).performClick();
			Backend.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 8000);
		}
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(PinRegistrtationActivity.class.getName(), next.getComponent().getClassName());
		PinRegistrtationActivity pinScreen = Robolectric.buildActivity(PinRegistrtationActivity.class, next).setup().get();
		// Typing pin + pin enters the PIN and its repeat in one run, so 1357 becomes 13571357; a
		// match finishes the screen.
		keys(pinScreen, pin + pin);
		assertTrue(pinScreen.isFinishing());
		return main;
	}

	/** Closes the app's screen and opens it again, as after leaving the app. */
	private static MainActivity reopen() {
		// SignInTest.app must control the activity signed in earlier, so this depends on
		// signInWithPin having run first.
		SignInTest.app.pause().stop().destroy();
		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
		Backend.idleUntil(() -> pinScreen(again.get()) != null, 5000);
		return again.get();
	}

	static Fragment pinScreen(MainActivity main) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			// Requires isResumed so a PIN fragment still being removed is not returned.
			if (f instanceof PinLoginFragment && f.isResumed()) {
				return f;
			}
		}
		return null;
	}

	@Test
	public void pinIsSetAfterSignIn() {
		signInWithPin(server, "ivanov@example.com", "Passw0rd!", "1357");
		UserDataManager udm = GallezaApp.getUserDataManager();
		assertEquals("1357", udm.getPinCode());
		// Setting a PIN also keeps the password, which later PIN sign-in can use.
		assertEquals("Passw0rd!", udm.getPassword());
	}

	@Test
	public void differentRepeatIsNotStored() {
		MainActivity main = SignInTest.start();
		SignInTest.signIn(main, "ivanov@example.com", "Passw0rd!");
		Backend.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 8000);
		PinRegistrtationActivity pinScreen = Robolectric.buildActivity(PinRegistrtationActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The repeat 1358 differs from 1357, so the screen stays open and no PIN is stored.
		keys(pinScreen, "13571358");
		assertFalse(pinScreen.isFinishing());
		assertNull(GallezaApp.getUserDataManager().getPinCode());
	}

	@Test
	public void reopenedAppRefusesWrongPinAndSignsInWithTheRightOne() {
		signInWithPin(server, "79031112233", "Secret123", "2468");
		MainActivity main = reopen();
		keys(main, "1111");
		Fragment pin = pinScreen(main);
		// A wrong PIN shows an InfoDialogFragment in the PIN fragment's child manager and must not
		// reach the results screen.
		Backend.idleUntil(() -> pin.getChildFragmentManager().findFragmentByTag("InfoDialogFragment") != null, 3000);
		assertFalse(SignInTest.resultsShown(main));
		keys(main, "2468");
		Backend.idleUntil(() -> SignInTest.resultsShown(main), 8000);
	}

	@Test
	public void fingerprintSignsIn() {
		signInWithPin(server, "ivanov@example.com", "Passw0rd!", "1357");
		Context app = RuntimeEnvironment.getApplication();
		// The sensor is made present with one enrolled print before reopen, so the PIN screen can
		// offer its fingerprint dialog at start.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
		ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(1);
		MainActivity main = reopen();
		Fragment pin = pinScreen(main);
		Backend.idleUntil(() -> pin.getChildFragmentManager().findFragmentByTag("FINGERPRINT_DIALOG_FRAGMENT_TAG") instanceof FingerprintDialogFragment, 3000);
		// Fires the success callback only after the dialog is shown, so a listener is registered
		// to receive it.
		sensor.authenticationSucceeds();
		Backend.idleUntil(() -> SignInTest.resultsShown(main), 8000);
	}
}
