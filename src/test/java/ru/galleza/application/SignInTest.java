/*
 * Sign-in by login, password and SMS code, and password restore, driven through the real views
 * against a StubServer. The static helpers start, signIn, resultsShown and captcha are used by the
 * other test classes too, and start records its controller in app so that they can pause and
 * resume the main screen. Each test signs in or restores, waits with Backend.idleUntil for the
 * view or toast it expects, and reads SMS codes and captcha tokens from the server.
 */
package ru.galleza.application;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ru.galleza.application.app.activities.AgreementActivity;
import ru.galleza.application.app.activities.ReCaptchaActivity;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.model.AuthorizationType;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in by login and password (with the SMS second factor) and password restore. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	static {
		Backend.server();
	}

	private StubServer server;
	/** The last started main screen, for closing it. */
	static ActivityController<MainActivity> app;

	@Before
	public void setUp() {
		// The server is kept for lastSmsCode and for issuing captcha tokens.
		server = Backend.fresh();
	}

	/** The app's start: the agreement, then the results tab's sign-in. */
	static MainActivity start() {
		AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class).setup().get();
		Intent next = shadowOf(agreement).getNextStartedActivity();
		// When acceptance is already stored, the agreement starts MainActivity on its own; only
		// otherwise is agree clicked.
		if (next == null) {
			agreement.findViewById(R.id.agree).performClick();
			next = shadowOf(agreement).getNextStartedActivity();
		}
		app = Robolectric.buildActivity(MainActivity.class, next).setup();
		MainActivity main = app.get();
		// Either the login form or the PIN keypad counts as started, so PIN sessions can use this
		// helper too.
		Backend.idleUntil(() -> main.findViewById(R.id.buttonLogin) != null || main.findViewById(R.id.keypad) != null, 5000);
		// Both queues are drained; the non-short-circuit | polls both on every pass, so the loop
		// ends only when both are empty in the same pass.
		while (shadowOf(main).getNextStartedActivity() != null | shadowOf(main).getNextStartedActivityForResult() != null) {
			// the location permission request
		}
		return main;
	}

	static void signIn(MainActivity main, String login, String password) {
		((EditText) main.findViewById(R.id.login)).setText(login);
		((EditText) main.findViewById(R.id.password)).setText(password);
		main.findViewById(R.id.buttonLogin).performClick();
	}

	static boolean resultsShown(Activity main) {
		ExpandableListView list = main.findViewById(R.id.result_list);
		// True only when the list exists, has an adapter and shows at least one group.
		return list != null && list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0;
	}

	/** Passes the reCAPTCHA the caller started: its page ends on the done URL carrying a server token. */
	static void captcha(Activity caller, StubServer server) {
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		// The caller must have started ReCaptchaActivity for a result; any other activity fails
		// here.
		assertEquals(ReCaptchaActivity.class.getName(), started.intent.getComponent().getClassName());
		ReCaptchaActivity page = Robolectric.buildActivity(ReCaptchaActivity.class, started.intent).setup().get();
		// The WebView is taken as the first child of the content view.
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		// The page's own client is given the done URL with a token issued by the server, as if the
		// page had navigated there.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				server.baseUrl() + "/recaptcha/done?recaptcha-token=" + server.issueCaptchaToken());
		// The page must finish on that URL, and its result code and intent are then passed back to
		// the caller as the system would on return.
		assertTrue(page.isFinishing());
		shadowOf(caller).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
	}

	@Test
	public void passwordThenSmsCodeSignsInAndShowsResults() {
		MainActivity main = start();
		signIn(main, "79031112233", "Secret123");
		// A phone login asks for an SMS code before it signs in, so no results may show yet.
		Backend.idleUntil(() -> main.findViewById(R.id.smsContainer).isShown(), 5000);
		assertFalse(resultsShown(main));
		((EditText) main.findViewById(R.id.smsCode)).setText(server.lastSmsCode("79031112233"));
		main.findViewById(R.id.buttonLogin).performClick();
		Backend.idleUntil(() -> resultsShown(main), 8000);
		// Even a login by phone number ends as EmailAuthorization.
		assertEquals(AuthorizationType.EmailAuthorization, GallezaApp.getUserDataManager().getAuthorizationType());
	}

	@Test
	public void wrongPasswordIsRefusedWithTheServersError() {
		MainActivity main = start();
		signIn(main, "ivanov@example.com", "Wrong1234");
		// This toast joins the two strings directly, while the SMS refusal below puts a newline
		// between them; the toast text must match exactly.
		String refused = main.getString(R.string.could_not_authorize) + main.getString(R.string.login_or_password_incorrect);
		Backend.idleUntil(() -> ShadowToast.showedToast(refused), 5000);
		assertNull(GallezaApp.getUserDataManager().getToken());
		assertFalse(resultsShown(main));
	}

	@Test
	public void wrongSmsCodeIsRefused() {
		MainActivity main = start();
		signIn(main, "79031112233", "Secret123");
		Backend.idleUntil(() -> main.findViewById(R.id.smsContainer).isShown(), 5000);
		((EditText) main.findViewById(R.id.smsCode)).setText("0000".equals(server.lastSmsCode("79031112233")) ? "1111" : "0000");
		main.findViewById(R.id.buttonLogin).performClick();
		String refused = main.getString(R.string.could_not_authorize) + "\n" + main.getString(R.string.sms_code_error);
		Backend.idleUntil(() -> ShadowToast.showedToast(refused), 5000);
		assertFalse(resultsShown(main));
	}

	@Test
	public void restoreByPhoneSetsTheNewPassword() {
		MainActivity main = start();
		((EditText) main.findViewById(R.id.login)).setText("+79161234567");
		main.findViewById(R.id.restorePassword).performClick();
		captcha(main, server);
		Backend.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("change_passwd") != null, 5000);
		AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("change_passwd")).getDialog();
		((EditText) dialog.findViewById(R.id.codeText)).setText(server.lastSmsCode("79161234567"));
		((EditText) dialog.findViewById(R.id.passwordText)).setText("NewPass55");
		// The positive button sends the SMS code with the new password.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Backend.idleUntil(() -> ShadowToast.showedToast(main.getString(R.string.password_changed)), 5000);
		// Signing in by e-mail with the new password shows that the restore by phone changed this
		// account.
		signIn(main, "ivanov@example.com", "NewPass55");
		Backend.idleUntil(() -> resultsShown(main), 8000);
	}

	@Test
	public void restoreByEmailSendsALink() {
		MainActivity main = start();
		((EditText) main.findViewById(R.id.login)).setText("ivanov@example.com");
		main.findViewById(R.id.restorePassword).performClick();
		captcha(main, server);
		Backend.idleUntil(() -> ShadowToast.showedToast(main.getString(R.string.link_to_password_change_sent_to_email)), 5000);
		// The restore by e-mail never opens the change_passwd dialog.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("change_passwd"));
	}
}
