/*
 * Sign-in through social networks and through a Facebook session resumed from the PIN screen. Each
 * test starts the app with SignInTest.start, triggers one way of signing in, and then signsInAs
 * waits for results and checks the stored AuthorizationType. The e-mail test delivers an activity
 * result to MainActivity by hand, answers the InputEmailActivity it starts, and passes that
 * activity's result back, so both hand-offs run without a real SDK screen.
 */
package ru.galleza.application;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ru.galleza.application.app.activities.InputEmailActivity;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.model.AuthorizationType;
import ru.galleza.application.model.UserSession;
import ru.galleza.application.services.UserDataManager;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in through VK, Odnoklassniki and Facebook, and the e-mail the server may ask for. */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {

	static {
		Backend.server();
	}

	private StubServer server;

	@Before
	public void setUp() {
		server = Backend.fresh();
	}

	private static void signsInAs(MainActivity main, AuthorizationType type) {
		// Waits up to 8000 ms for results before checking the type, because the type is only final
		// once sign-in has completed.
		Backend.idleUntil(() -> SignInTest.resultsShown(main), 8000);
		assertEquals(type, GallezaApp.getUserDataManager().getAuthorizationType());
	}

	@Test
	public void vkButtonSignsIn() {
		MainActivity main = SignInTest.start();
		// Under this server, the click alone completes the VK sign-in.
		main.findViewById(R.id.buttonLoginVk).performClick();
		signsInAs(main, AuthorizationType.VkontakteAuthorization);
	}

	@Test
	public void okButtonSignsIn() {
		MainActivity main = SignInTest.start();
		main.findViewById(R.id.buttonLoginOk).performClick();
		signsInAs(main, AuthorizationType.OdnoklassnikiAuthorization);
	}

	/** Facebook has no button of its own: a Facebook session signs in again from the PIN screen. */
	@Test
	public void facebookSessionSignsInAgainFromThePinScreen() {
		UserDataManager udm = GallezaApp.getUserDataManager();
		UserSession session = new UserSession();
		session.setType(AuthorizationType.FacebookAuthorization);
		session.setPinModeEnabled(true);
		// The session is stored before start, with PIN mode on, so start stops at the keypad
		// instead of the login form.
		udm.getSettings().setUserSession(session);
		udm.storePin("1357");
		MainActivity main = SignInTest.start();
		// Typing the stored PIN is what starts the sign-in again with the Facebook session.
		PinTest.keys(main, "1357");
		signsInAs(main, AuthorizationType.FacebookAuthorization);
	}

	@Test
	public void accountWithoutEmailIsAskedForOne() {
		MainActivity main = SignInTest.start();
		// the VK SDK's answer for the account that has no e-mail
		main.onActivityResult(10485, Activity.RESULT_OK, new Intent().putExtra("access_token", "vk-token-2").putExtra("user_id", "2"));
		// peek leaves the started intent queued, so the get on the next line still returns it.
		Backend.idleUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 5000);
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(InputEmailActivity.class.getName(), asked.intent.getComponent().getClassName());
		// While the e-mail is being asked for, the user counts as not signed in by credentials.
		assertFalse(GallezaApp.getUserDataManager().isLoggedViaCredentials());
		InputEmailActivity input = Robolectric.buildActivity(InputEmailActivity.class, asked.intent).setup().get();
		((EditText) input.findViewById(R.id.inz)).setText("sidorova@example.com");
		input.findViewById(R.id.btnEnter).performClick();
		// Pressing enter must finish InputEmailActivity, and its result then goes back to main as
		// the system would deliver it.
		assertTrue(input.isFinishing());
		shadowOf(main).receiveResult(asked.intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
		signsInAs(main, AuthorizationType.VkontakteAuthorization);
	}
}
