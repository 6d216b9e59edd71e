/*
 * Tests for leaving a session: by the drawer's exit, by idle time, and by tokens that the server
 * expires. signedIn and signedOut wrap the SignInTest helpers, and signedOut checks the same three
 * things after every way out: login button shown, no token, no results. Tests that watch responses
 * register an anonymous Otto subscriber on the app's bus, post or trigger the request, wait, and
 * unregister. A token expiry is forced with server.expireTokens() and then a pause and resume of
 * SignInTest.app, the controller that SignInTest.start stored.
 */
package ru.galleza.application;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.CompoundButton;

import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.galleza.application.app.activities.BaseMenuActivity;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.data.DatabaseHelper;
import ru.galleza.application.model.UserSession;
import ru.galleza.application.services.UserDataManager;
import ru.galleza.application.services.http.error_events.ApiErrorEvent;
import ru.galleza.application.services.http.events.error.RetrofitErrorEvent;
import ru.galleza.application.services.http.events.request.OnGetAfterLoginEvent;
import ru.galleza.application.services.http.events.request.RequestEvent;
import ru.galleza.application.services.http.events.respond.GetResultsEvent;
import ru.galleza.application.utils.CryptoUtils;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

/** Exit from the drawer, the lock after idle time, and an expired token. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	static {
		Backend.server();
	}

	private StubServer server;

	@Before
	public void setUp() {
		// The StubServer returned here is kept for expireTokens and for PinTest's sign-in.
		server = Backend.fresh();
	}

	private static MainActivity signedIn() {
		MainActivity main = SignInTest.start();
		((CompoundButton) main.findViewById(R.id.set_pin)).setChecked(false);
		SignInTest.signIn(main, "ivanov@example.com", "Passw0rd!");
		Backend.idleUntil(() -> SignInTest.resultsShown(main), 8000);
		return main;
	}

	private static void signedOut(MainActivity main) {
		// Waits up to 5000 ms for the login button to exist and be shown; the token and results
		// checks only make sense after that.
		Backend.idleUntil(() -> main.findViewById(R.id.buttonLogin) != null && main.findViewById(R.id.buttonLogin).isShown(), 5000);
		assertNull(GallezaApp.getUserDataManager().getToken());
		assertFalse(SignInTest.resultsShown(main));
	}

	@Test
	public void exitInTheDrawerSignsOut() {
		MainActivity main = signedIn();
		// An order row is inserted so the exit can be shown to empty the orders table.
		DatabaseHelper.getInstance().getWritableDatabase().execSQL("INSERT INTO orders (id) VALUES ('ORD-1001')");
		main.findViewById(R.id.exitSection).performClick();
		signedOut(main);
		assertEquals(0, DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance().getReadableDatabase(), "orders"));
	}

	@Test
	public void failedSyncAfterSignInReportsTheError() {
		signedIn();
		List<RequestEvent> failed = new ArrayList<>();
		// RetrofitErrorEvent and ApiErrorEvent carry the failed request under different getters,
		// so both are collected into one list.
		Object listener = new Object() {
			@Subscribe
			public void on(RetrofitErrorEvent event) {
				failed.add(event.getRequestEvent());
			}

			@Subscribe
			public void on(ApiErrorEvent event) {
				failed.add(event.getParentEvent());
			}
		};
		GallezaApp.getEventBus().register(listener);
		// The request uses a token the server does not know, and its code 1231 is what the wait
		// below matches on.
		GallezaApp.getEventBus().post(new OnGetAfterLoginEvent(1231, "unknown-token", 1));
		Backend.idleUntil(() -> failed.stream().anyMatch(e -> e.getRequestCode() == 1231), 8000);
		// Unregistered so that later tests' posts don't reach this list.
		GallezaApp.getEventBus().unregister(listener);
	}

	@Test
	public void idleTimeLocksResultsBehindThePin() {
		MainActivity main = PinTest.signInWithPin(server, "ivanov@example.com", "Passw0rd!", "1357");
		Backend.idleUntil(() -> SignInTest.resultsShown(main), 8000);
		// Leaving the results tab and coming back is what makes the app check the idle time again.
		main.findViewById(R.id.secondFrag).performClick();
		// The access time is set 6 minutes back, past the five-minute limit, while the results tab
		// is not shown.
		GallezaApp.getUserDataManager().getSettings().storeLong(UserDataManager.INZ_PREFF, System.currentTimeMillis() - 6 * 60 * 1000);
		main.findViewById(R.id.firstFrag).performClick();
		Backend.idleUntil(() -> PinTest.pinScreen(main) != null, 5000);
		assertFalse(SignInTest.resultsShown(main));
	}

	@Test
	public void expiredTokenSignsInAgainAndRepeatsTheRequest() {
		MainActivity main = signedIn();
		// The token from before the expiry, to prove that a new sign-in replaced it.
		String old = GallezaApp.getUserDataManager().getToken();
		List<GetResultsEvent> results = new ArrayList<>();
		Object listener = new Object() {
			@Subscribe
			public void on(GetResultsEvent event) {
				results.add(event);
			}
		};
		GallezaApp.getEventBus().register(listener);
		server.expireTokens();
		// Resuming sends a results request with the expired token; the test expects a sign-in
		// again and a repeated request that yields the GetResultsEvent.
		SignInTest.app.pause().resume();
		Backend.idleUntil(() -> !results.isEmpty(), 8000);
		GallezaApp.getEventBus().unregister(listener);
		assertNotEquals(old, GallezaApp.getUserDataManager().getToken());
		assertEquals(2, results.get(0).getDataSet().size());
	}

	@Test
	public void failedSignInAgainSignsOut() {
		MainActivity main = signedIn();
		UserSession session = GallezaApp.getUserDataManager().getSettings().getUserSession();
		// The stored password is replaced by one the account does not have, encoded with the login
		// as its second argument, so the sign-in again after expiry fails.
		session.setPasswdEncoded(CryptoUtils.getInstance().encode("Changed99", session.getLogin()));
		GallezaApp.getUserDataManager().getSettings().setUserSession(session);
		server.expireTokens();
		SignInTest.app.pause().resume();
		signedOut(main);
	}

	@Test
	public void tokenExpiryOnAnotherScreenSignsOut() {
		MainActivity main = signedIn();
		// Only the broadcast is sent here, with no server-side expiry.
		main.sendBroadcast(new Intent(BaseMenuActivity.MessageLogoutOnTokenExpired));
		signedOut(main);
	}
}
