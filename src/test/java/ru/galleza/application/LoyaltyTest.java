/*
 * Exercises the drawer's loyalty section against the stub server. start resets the backend and
 * keeps its StubServer handle for SMS codes. It then saves Moscow as the city and registers a bus
 * subscriber that notes when the start-up sync request stops. Finally it builds MainActivity
 * through a controller kept for pause and resume, and waits for the sync and a settling delay.
 * signIn posts the login events and waits for configuration and profile. openDrawerLoyaltyItem and
 * waitInner then reach the loyalty fragment nested inside simple_fragment.
 */
package ru.galleza.application;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.app.fragments.LoyaltyProgramConfirmFragment;
import ru.galleza.application.app.fragments.LoyaltyProgramDataFragment;
import ru.galleza.application.app.fragments.LoyaltyProgramDisabledFragment;
import ru.galleza.application.model.Country;
import ru.galleza.application.services.http.events.progress.RequestStopsEvent;
import ru.galleza.application.services.http.events.request.Login2FaEvent;
import ru.galleza.application.services.http.events.request.OnLoginUserClassicEvent;
import ru.galleza.application.services.http.events.request.OnSwitchOwnerEvent;
import ru.galleza.application.utils.Settings;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's loyalty card, its confirmation screens, the offline cache, and no programme. */
@RunWith(RobolectricTestRunner.class)
public class LoyaltyTest {

	/**
	 * Returned by Backend.fresh; used to read sent SMS codes and to stop the server.
	 */
	private StubServer server;
	/**
	 * Kept so that pause and resume can make the screen reload its data.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private Settings settings;
	/**
	 * Set by the bus subscriber; the |= keeps it true once the awaited request has stopped.
	 */
	private boolean synced;

	static {
		Backend.server();
	}

	/** Moscow saved as the city (as CityPickActivity stores it), then the app's start-up sync. */
	@Before
	public void start() {
		server = Backend.fresh();
		settings = new Settings(GallezaApp.getContext());
		settings.setShowAgreement(false);
		settings.setCountry(Country.RU.getUniversalName());
		settings.setCity("Москва", 2, "RU");
		GallezaApp.getEventBus().register(new Object() {
			@Subscribe
			public void stops(RequestStopsEvent event) {
				// Only a stopped request with code 1302 counts; start waits for it.
				synced |= event.getInitialEvent().getRequestCode() == 1302;
			}
		});
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		Backend.answerPermissions(main, false); // location, asked at the start: the sync waits for the answer
		Backend.idleUntil(() -> synced, 10000);
		// The start-up's own switch to the results tab runs 200 ms (real time) after the sync began.
		long settled = System.currentTimeMillis() + 300;
		// Spins the looper until 300 ms of real time have passed, covering the 200 ms switch.
		Backend.idleUntil(() -> System.currentTimeMillis() > settled, 1000);
	}

	/** The login the sign-in screen posts; for 2FA the SMS code goes out as that screen's second step. */
	private void signIn(String login, String password, boolean twoFactor) {
		GallezaApp.getEventBus().post(new OnLoginUserClassicEvent(1204, login, password, false, "t6-device"));
		if (twoFactor) {
			// For 2FA it waits until the server holds an SMS code for this login and a token is
			// stored, since the second event needs both.
			Backend.idleUntil(() -> server.lastSmsCode(login) != null && GallezaApp.getUserDataManager().getToken() != null, 5000);
			GallezaApp.getEventBus().post(new Login2FaEvent(1204, GallezaApp.getUserDataManager().getToken(),
					server.lastSmsCode(login), login, password, false, "t6-device"));
		}
		// Configuration and profile both being present means sign-in has completed.
		Backend.idleUntil(() -> settings.getConfiguration() != null && settings.getUserProfile() != null, 5000);
	}

	private View openDrawerLoyaltyItem() {
		((DrawerLayout) main.findViewById(R.id.drawerLayout)).openDrawer(Gravity.RIGHT);
		// The drawer counts as open once the user name section is visible.
		Backend.idleUntil(() -> main.findViewById(R.id.currentUserNameSection).getVisibility() == View.VISIBLE, 3000);
		return main.findViewById(R.id.loyaltySection);
	}

	private Fragment inner() {
		Fragment loyalty = main.getSupportFragmentManager().findFragmentById(R.id.simple_fragment);
		// Returns null when either the outer fragment or the inner one is missing, so waitInner
		// can poll it.
		return loyalty == null ? null : loyalty.getChildFragmentManager().findFragmentById(R.id.inner_fragment_layout);
	}

	private <T extends Fragment> T waitInner(Class<T> type) {
		// Waits for both the fragment type and its view before returning it cast.
		Backend.idleUntil(() -> type.isInstance(inner()) && inner().getView() != null, 5000);
		return type.cast(inner());
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void drawerLoyaltyShowsCardLevelBalanceHistoryAndExpirations() {
		signIn("ivanov@example.com", "Passw0rd!", false);
		View item = openDrawerLoyaltyItem();
		assertEquals(View.VISIBLE, item.getVisibility());
		item.performClick();

		View data = waitInner(LoyaltyProgramDataFragment.class).getView();
		assertTrue(text(data, R.id.current_status_text).contains("Серебряный"));
		// The card shows the balance grouped as 1 250, while the cache keeps the plain number
		// 1250.
		assertEquals("1 250", text(data, R.id.bonus_count_text));
		assertEquals(2, ((ViewGroup) data.findViewById(R.id.bonus_history_list)).getChildCount());
		assertEquals(2, ((ViewGroup) data.findViewById(R.id.bonus_expirations_list)).getChildCount());
		assertEquals(1250, settings.getLoyaltyCachedData().getLoyaltyBonuses());

		// The level's own description, found by the level name without its number and discount.
		data.findViewById(R.id.current_status_info_button).performClick();
		Backend.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 3000);
		assertTrue(Backend.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.current_status_dialog_message_2_ru)));
	}

	@Test
	public void withoutNetworkTheCachedCardShows() {
		signIn("ivanov@example.com", "Passw0rd!", false);
		openDrawerLoyaltyItem().performClick();
		waitInner(LoyaltyProgramDataFragment.class);
		try {
			// With the server stopped and no active network, pause and resume reload the card from
			// the cache, which shows 1250 without grouping.
			server.stop();
			shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
			controller.pause().resume();
			Backend.idleUntil(() -> inner() instanceof LoyaltyProgramDataFragment && inner().getView() != null
					&& inner().getView().findViewById(R.id.no_network_layout).getVisibility() == View.VISIBLE, 5000);
			assertEquals("1250", text(inner().getView(), R.id.bonus_count_text));
		} finally {
			// Restarts a fresh backend even if an assertion fails, so later tests get a running
			// server.
			server = Backend.fresh();
		}
	}

	@Test
	public void unconfirmedContactIsConfirmedByPhoneCode() {
		signIn("ivanov@example.com", "Passw0rd!", false);
		// Switches the account owner to contact c-102 and waits for that contact's profile before
		// opening the drawer.
		GallezaApp.getEventBus().post(new OnSwitchOwnerEvent(110011, GallezaApp.getUserDataManager().getToken(), "c-102"));
		Backend.idleUntil(() -> "Мария".equals(settings.getUserProfile().getFirstName()), 5000);
		openDrawerLoyaltyItem().performClick();

		View confirm = waitInner(LoyaltyProgramConfirmFragment.class).getView();
		Spinner contacts = (Spinner) confirm.findViewById(R.id.confirm_email_spinner);
		// Item 1 of the spinner is the phone number the code is sent to.
		assertEquals("79167654321", contacts.getItemAtPosition(1).toString());
		contacts.setSelection(1);
		confirm.findViewById(R.id.affirm_button).performClick();
		View code = confirm.findViewById(R.id.sms_code);
		Backend.idleUntil(() -> code.getVisibility() == View.VISIBLE, 5000);

		confirm.findViewById(R.id.affirm_button).performClick();
		// Tapping affirm with an empty code only shows the enter-code toast; the wrong code 000000
		// then gives the unknown-error toast.
		assertEquals(main.getString(R.string.loyalty_confirm_enter_code_alert), ShadowToast.getTextOfLatestToast());
		((TextView) code).setText("000000");
		confirm.findViewById(R.id.affirm_button).performClick();
		Backend.idleUntil(() -> main.getString(R.string.unknown_error_occured).equals(ShadowToast.getTextOfLatestToast()), 5000);

		((TextView) code).setText(server.lastSmsCode("79167654321"));
		confirm.findViewById(R.id.affirm_button).performClick();
		// The code the server actually sent confirms the contact and opens the data screen with a
		// balance of 200.
		assertEquals("200", text(waitInner(LoyaltyProgramDataFragment.class).getView(), R.id.bonus_count_text));
	}

	@Test
	public void unconfirmedContactIsConfirmedByEmail() {
		signIn("ivanov@example.com", "Passw0rd!", false);
		GallezaApp.getEventBus().post(new OnSwitchOwnerEvent(110011, GallezaApp.getUserDataManager().getToken(), "c-102"));
		Backend.idleUntil(() -> "Мария".equals(settings.getUserProfile().getFirstName()), 5000);
		openDrawerLoyaltyItem().performClick();

		View confirm = waitInner(LoyaltyProgramConfirmFragment.class).getView();
		// The email is the default selection, so affirm sends the confirmation mail.
		assertEquals("maria@example.com", ((Spinner) confirm.findViewById(R.id.confirm_email_spinner)).getSelectedItem().toString());
		confirm.findViewById(R.id.affirm_button).performClick();
		Backend.idleUntil(() -> main.getString(R.string.loyalty_confirm_mail_sent).equals(ShadowToast.getTextOfLatestToast()), 5000);

		// Pause and resume reload the loyalty state, and the data screen appears.
		controller.pause().resume();
		waitInner(LoyaltyProgramDataFragment.class);
	}

	@Test
	public void accountWithoutLoyaltyHasNoItemAndGetsTheDisabledScreen() {
		// This login needs the SMS second step.
		signIn("79031112233", "Secret123", true);
		// An account with no programme has no loyalty item in the drawer.
		assertEquals(View.GONE, openDrawerLoyaltyItem().getVisibility());

		// The broadcast opens the disabled screen, and no loyalty data is cached.
		main.sendBroadcast(new Intent("ru.galleza.application.MessageLoyalty"));
		waitInner(LoyaltyProgramDisabledFragment.class);
		assertNull(settings.getLoyaltyCachedData());
	}
}
