/*
 * Signs in through the agreement and login screens, then checks the drawer's user name and the
 * profile screen it opens. signIn returns the controller once the user data manager reports a
 * login and Settings holds both profile and configuration. drawerName drives the right drawer by
 * hand, calling computeScroll on each poll because the drawer only moves when frames are computed.
 * openProfile waits until the owner spinner has two names and contacts are loaded; each test
 * starts from Backend.fresh().
 */
package ru.galleza.application;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.galleza.application.app.activities.AgreementActivity;
import ru.galleza.application.app.activities.PinRegistrtationActivity;
import ru.galleza.application.app.activities.ProfileActivity;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.model.api.profile.ProfileContact;
import ru.galleza.application.utils.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's user name opens the profile, where the owner is switched on the server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@BeforeClass
	public static void server() {
		Backend.server();
	}

	@Before
	public void setUp() {
		// Resets server data before each test, so an owner switched by one test does not carry
		// over to the next.
		Backend.fresh();
	}

	static ActivityController<MainActivity> signIn(String login, String password) {
		AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class).setup().get();
		((Button) agreement.findViewById(R.id.agree)).performClick();
		Intent next = shadowOf(agreement).getNextStartedActivity();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
		MainActivity main = controller.get();
		// The login form appears once the start flow settles; waiting for its button avoids typing
		// into views not yet inflated.
		Backend.idleUntil(() -> main.findViewById(R.id.buttonLogin) != null, 5000);
		((EditText) main.findViewById(R.id.login)).setText(login);
		((EditText) main.findViewById(R.id.password)).setText(password);
		main.findViewById(R.id.buttonLogin).performClick();
		Settings settings = new Settings(main);
		// Up to 10000 ms because the profile and configuration arrive after the login itself; the
		// tests read both afterwards.
		Backend.idleUntil(() -> GallezaApp.getUserDataManager().isLoggedIn() && settings.getUserProfile() != null
				&& settings.getConfiguration() != null, 10000);
		return controller;
	}

	/** Opens the drawer as its menu button does (drawn frames move it) and reads the user's name. */
	static String drawerName(MainActivity main) {
		DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
		// First waits for any earlier drawer motion to end closed, so openDrawer starts from a
		// known state.
		Backend.idleUntil(() -> {
			drawer.computeScroll();
			return !drawer.isDrawerVisible(Gravity.RIGHT);
		}, 3000);
		// Runs posted layout work before the drawer is opened.
		shadowOf(Looper.getMainLooper()).idle();
		drawer.openDrawer(Gravity.RIGHT);
		Backend.idleUntil(() -> {
			drawer.computeScroll();
			return drawer.isDrawerOpen(Gravity.RIGHT);
		}, 3000);
		return ((TextView) main.findViewById(R.id.currentUserName)).getText().toString();
	}

	/** Taps the drawer's user name and starts the screen it opens, once the owners have come. */
	static ProfileActivity openProfile(MainActivity main) {
		// Cleared so the next started intent is the one from the tap and not an earlier one.
		shadowOf(main).clearNextStartedActivities();
		main.findViewById(R.id.currentUserNameSection).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		Spinner spinner = profile.findViewById(R.id.name_spinner);
		ListView contacts = profile.findViewById(R.id.contacts_list);
		// The spinner and contacts fill asynchronously; exactly two owners are expected for both
		// test accounts.
		Backend.idleUntil(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 2 && contacts.getCount() > 0, 5000);
		return profile;
	}

	@Test
	public void drawerNameOpensProfileAndSwitchesOwner() {
		MainActivity main = signIn("ivanov@example.com", "Passw0rd!").get();
		assertEquals("Иван Иванов", drawerName(main));
		ProfileActivity profile = openProfile(main);
		Spinner spinner = profile.findViewById(R.id.name_spinner);
		ListView contacts = profile.findViewById(R.id.contacts_list);
		assertEquals("Иванов Иван Петрович", spinner.getAdapter().getItem(0));
		assertEquals("Иванова Мария Сергеевна", spinner.getAdapter().getItem(1));
		assertEquals("ivanov@example.com", ((ProfileContact) contacts.getAdapter().getItem(1)).getData());
		View save = profile.findViewById(R.id.save);
		// Save starts disabled and becomes enabled only after the selection changes to another
		// owner.
		assertFalse(save.isEnabled());

		// Selecting the second owner also swaps the contacts to that owner's.
		spinner.setSelection(1);
		Backend.idleUntil(save::isEnabled, 3000);
		assertEquals("maria@example.com", ((ProfileContact) contacts.getAdapter().getItem(1)).getData());
		save.performClick();
		Backend.idleUntil(profile::isFinishing, 5000);
		Settings settings = new Settings(main);
		// Saving finishes the profile; Settings is then polled until the selected owner's first
		// name matches the new one before the drawer is read.
		Backend.idleUntil(() -> settings.getSelectedOwner() != null && "Мария".equals(settings.getSelectedOwner().getFirstname()), 5000);
		assertEquals("Мария Иванова", drawerName(main));
		// the server keeps the choice: the profile lists the new owner first
		Spinner again = openProfile(main).findViewById(R.id.name_spinner);
		assertEquals("Иванова Мария Сергеевна", again.getAdapter().getItem(0));
	}

	@Test
	public void pinSwitchLeadsToSettingPin() {
		ProfileActivity profile = openProfile(signIn("79161234567", "Passw0rd!").get());
		// For this account the touch section is visible and the switch is off, so a tap must start
		// PinRegistrtationActivity.
		assertEquals(View.VISIBLE, profile.findViewById(R.id.touch_section).getVisibility());
		CompoundButton pin = profile.findViewById(R.id.touchID_button);
		assertFalse(pin.isChecked());
		pin.performClick();
		Intent next = shadowOf(profile).getNextStartedActivity();
		assertEquals(PinRegistrtationActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void expiredTokenIsRenewedAndOwnersStillShow() {
		MainActivity main = signIn("ivanov@example.com", "Passw0rd!").get();
		String token = GallezaApp.getUserDataManager().getToken();
		// With tokens expired, loading the owners must renew the token, so a successful
		// openProfile leaves a different token stored.
		Backend.server().expireTokens();
		openProfile(main);
		assertNotEquals(token, GallezaApp.getUserDataManager().getToken());
	}
}
