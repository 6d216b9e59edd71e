/*
 * Drives the registration form that the sign-in screen of MainActivity starts, against the server.
 * setUp taps register, checks that RegistrationByUserDataActivity was started for a result and
 * builds it from that intent. Tests that finish the form hand its result back to MainActivity by
 * hand, since Robolectric does not. submit fills both password fields, ticks the agreement and
 * passes the captcha; tab 0 is e-mail and tab 1 is phone.
 */
package ru.galleza.application;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ru.galleza.application.app.activities.RegistrationByUserDataActivity;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registration by e-mail and by phone from the sign-in screen, then sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RegistrationTest.RealTabHost.class, RegistrationTest.RealTabSpec.class})
public class RegistrationTest {

	/** Robolectric's own TabHost and TabSpec shadows add no tab indicators, which the form styles: run the real one. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	// Paired with RealTabHost, so that neither class runs under Robolectric's default shadow.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	static {
		// Runs when the class loads, so the server exists before the first Application.
		Backend.server();
	}

	private StubServer server;
	private MainActivity main;
	// Kept so a test can pass the form's result back to main against the intent that started the
	// form.
	private ShadowActivity.IntentForResult started;
	private RegistrationByUserDataActivity form;

	@Before
	public void setUp() {
		server = Backend.fresh();
		main = SignInTest.start();
		main.findViewById(R.id.btnRegister).performClick();
		started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(RegistrationByUserDataActivity.class.getName(), started.intent.getComponent().getClassName());
		form = Robolectric.buildActivity(RegistrationByUserDataActivity.class, started.intent).setup().get();
	}

	private View tab(int index) {
		TabHost tabs = form.findViewById(R.id.registration_tab_host);
		// Switching tabs makes that tab's content current; its fields are looked up in the view
		// returned.
		tabs.setCurrentTab(index);
		return tabs.getCurrentView();
	}

	private void submit(View tab, String password) {
		((EditText) tab.findViewById(R.id.passwordText)).setText(password);
		((EditText) tab.findViewById(R.id.passwordText2)).setText(password);
		((CheckBox) tab.findViewById(R.id.agreementBox)).setChecked(true);
		tab.findViewById(R.id.btnRegister).performClick();
		// Every submit passes a captcha first, including the second submit that carries the SMS
		// code.
		SignInTest.captcha(form, server);
	}

	private boolean signedIn() {
		// Counts as signed in only with both a results list on screen and a stored token.
		return main.findViewById(R.id.result_list) != null && GallezaApp.getUserDataManager().getToken() != null;
	}

	@Test
	public void phoneRegistrationWithSmsCodeSignsIn() {
		View tab = tab(1);
		((EditText) tab.findViewById(R.id.phoneText)).setText("9057654321");
		submit(tab, "Fresh123");
		// The first submit only asks for an SMS code: the code field appears and the form stays
		// open.
		Backend.idleUntil(() -> tab.findViewById(R.id.smsCode).isShown(), 5000);
		assertFalse(form.isFinishing());
		((EditText) tab.findViewById(R.id.smsCode)).setText(server.lastSmsCode("79057654321"));
		submit(tab, "Fresh123");
		Backend.idleUntil(form::isFinishing, 5000);
		// Phone registration finishes with a result that signs main in, while e-mail registration
		// finishes with a toast and needs a normal sign-in.
		shadowOf(main).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		Backend.idleUntil(this::signedIn, 8000);
		assertEquals("+79057654321", GallezaApp.getUserDataManager().getLogin());
	}

	@Test
	public void emailRegistrationThenSignIn() {
		View tab = tab(0);
		((EditText) tab.findViewById(R.id.inz)).setText("petrov@example.com");
		submit(tab, "Fresh123");
		Backend.idleUntil(form::isFinishing, 5000);
		assertTrue(ShadowToast.showedToast(form.getString(R.string.registration_successful)));
		SignInTest.signIn(main, "petrov@example.com", "Fresh123");
		Backend.idleUntil(this::signedIn, 8000);
	}

	@Test
	public void socialButtonOnTheFormSignsIn() {
		// The social button also finishes the form with a result, which signs main in once handed
		// back.
		tab(0).findViewById(R.id.btnVkontakte).performClick();
		Backend.idleUntil(form::isFinishing, 5000);
		shadowOf(main).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		Backend.idleUntil(() -> SignInTest.resultsShown(main), 8000);
	}

	@Test
	public void takenLoginOffersPasswordRestore() {
		View tab = tab(0);
		((EditText) tab.findViewById(R.id.inz)).setText("ivanov@example.com");
		submit(tab, "Fresh123");
		// A login already in use brings up the LoginInUse dialog; its link asks for a password
		// reset, again behind a captcha, and the form stays open.
		Backend.idleUntil(() -> form.getSupportFragmentManager().findFragmentByTag("LoginInUse") != null, 5000);
		DialogFragment offer = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("LoginInUse");
		assertNotNull(offer.getDialog());
		offer.getDialog().findViewById(R.id.textView21).performClick();
		SignInTest.captcha(form, server);
		Backend.idleUntil(() -> ShadowToast.showedToast(form.getString(R.string.link_to_password_change_sent_to_email)), 5000);
		assertFalse(form.isFinishing());
	}
}
