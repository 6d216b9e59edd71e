/*
 * Robolectric tests that take MainActivity past the agreement and then check fragment event
 * delivery, the idle lock on the results tab and the checks of the doctor-call form. start builds
 * a fresh backend and MainActivity before each test, and settle waits after each one so that its
 * background requests finish. show pushes a fragment onto the current tab and waits until it is
 * resumed, because the tests read its views straight away. The tests work through lifecycle calls
 * on the controller, events posted on the app's bus, backdated stored timestamps, and clicks on
 * the form's send button read through the latest toast.
 */
package ru.galleza.application;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.galleza.application.app.activities.AgreementActivity;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.app.fragments.CallDoctorFragment;
import ru.galleza.application.app.fragments.LoyaltyProgramConfirmFragment;
import ru.galleza.application.app.fragments.ViewResultsListFragment;
import ru.galleza.application.gson.GsonUtilities;
import ru.galleza.application.model.api.loyalty.LoyaltyProgramResponse;
import ru.galleza.application.model.api.VndInfo;
import ru.galleza.application.services.UserDataManager;
import ru.galleza.application.services.http.ApiHosts;
import ru.galleza.application.services.http.events.request.OnLoyaltyConfirmEvent;
import ru.galleza.application.services.http.events.respond.LoyaltyConfirmResponseEvent;
import ru.galleza.application.utils.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens' common base in MainActivity: bus delivery of AbstractAppFragment, the idle lock of
 * the restricted (results) screens, and the validating fields of a form.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {

	static {
		// Runs once when the class loads, so it comes before every test's Backend.fresh().
		Backend.server();
	}

	/**
	 * Kept as well as the activity, because the tests pause and resume MainActivity through it.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void start() {
		// Called before any activity is built, so each test starts from a new Backend state.
		Backend.fresh();
		AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class).setup().get();
		((Button) agreement.findViewById(R.id.agree)).performClick();
		// Clicking agree is what makes AgreementActivity start MainActivity, and the intent it
		// started is reused so that MainActivity gets the same extras.
		Intent next = shadowOf(agreement).getNextStartedActivity();
		controller = Robolectric.buildActivity(MainActivity.class, next).setup();
		main = controller.get();
		// The condition is already true, so this only lets work that is already queued run before
		// the test body starts.
		Backend.idleUntil(() -> true, 1000);
	}

	/** Lets this test's requests (the sync, a sign-in again) answer before the next test starts. */
	@After
	public void settle() {
		// The deadline is real time: 1.5 s of idling, with 5 s as the outer limit passed to
		// idleUntil.
		long end = System.currentTimeMillis() + 1500;
		Backend.idleUntil(() -> System.currentTimeMillis() > end, 5000);
	}

	private void show(android.support.v4.app.Fragment fragment) {
		main.getTabsStackManager().pushFragmentToTab(fragment);
		// Pushing a fragment is not enough before its views are read; the test waits up to 3000 ms
		// for the fragment to reach resumed.
		Backend.idleUntil(() -> fragment.isResumed(), 3000);
	}

	private static void postEnterCode() {
		// Only the ENTER_CODE status matters to these checks; the wrapped request just gives the
		// response event a parent.
		GallezaApp.getEventBus().post(new LoyaltyConfirmResponseEvent(new OnLoyaltyConfirmEvent(566L, null),
				LoyaltyConfirmResponseEvent.ResponseStatus.ENTER_CODE));
	}

	@Test
	public void fragmentGetsRespondEventsOnlyWhileShown() {
		// A minimal response with a card model holding a confirm phone and contact id, which is
		// enough for newInstance to build the fragment.
		LoyaltyProgramResponse response = GsonUtilities.deserialize(
				"{\"loyaltyCardModel\":{\"confirmPhone\":\"79161234567\",\"contactId\":\"c-101\"}}",
				LoyaltyProgramResponse.class);
		LoyaltyProgramConfirmFragment fragment = (LoyaltyProgramConfirmFragment) LoyaltyProgramConfirmFragment.newInstance(response);
		show(fragment);
		View code = fragment.getView().findViewById(R.id.sms_code);
		// The code field starts hidden, so showing it proves that a response was handled.
		assertEquals(View.GONE, code.getVisibility());

		postEnterCode();
		// No idling happens between the post and the assert, so the handler has to run inside post
		// itself.
		assertEquals(View.VISIBLE, code.getVisibility());

		// The view is hidden again so the next check shows whether the handler ran a second time.
		code.setVisibility(View.GONE);
		// Pausing the activity pauses the fragment, and a paused fragment must not react to the
		// event.
		controller.pause();
		postEnterCode();
		assertEquals(View.GONE, code.getVisibility());

		// The activity is resumed first so that the pop runs on a running activity; after the
		// fragment is removed, it must not react even though it was once subscribed.
		controller.resume();
		main.getTabsStackManager().popFragmentFromTab();
		Backend.idleUntil(() -> !fragment.isAdded(), 3000);
		postEnterCode();
		assertEquals(View.GONE, code.getVisibility());
	}

	@Test
	public void resultsLockAfterIdleTime() {
		((EditText) main.findViewById(R.id.login)).setText("ivanov@example.com");
		((EditText) main.findViewById(R.id.password)).setText("Passw0rd!");
		main.findViewById(R.id.buttonLogin).performClick();
		// A successful sign-in ends on ViewResultsListFragment, which is the screen this test
		// locks.
		Backend.idleUntil(() -> main.getCurrentFragment() instanceof ViewResultsListFragment, 5000);
		Settings settings = new Settings(main);
		// 6 × 60 × 1000 = 360000 ms in the past, more than the five-minute limit.
		long sixMinutesAgo = System.currentTimeMillis() - 6 * 60 * 1000L;

		// Long on the results, then away and straight back: leaving the screen counts as access.
		settings.storeLong(UserDataManager.INZ_PREFF, sixMinutesAgo);
		// Pause writes a fresh access time over the backdated one, so the resume that follows
		// still finds the results open.
		controller.pause();
		controller.resume();
		assertTrue(main.getCurrentFragment() instanceof ViewResultsListFragment);

		// Away for more than five minutes: the results are locked behind the sign-in again.
		controller.pause();
		// The backdating happens after the pause, so nothing writes over it before the resume
		// checks it.
		settings.storeLong(UserDataManager.INZ_PREFF, sixMinutesAgo);
		// The manager reports the results as unavailable even before the activity notices.
		assertFalse(GallezaApp.getUserDataManager().checkAvaliability());
		controller.resume();
		Backend.idleUntil(() -> true, 500);
		assertFalse(main.getCurrentFragment() instanceof ViewResultsListFragment);
		// The login field being back proves that the sign-in form replaced the results.
		assertTrue(main.findViewById(R.id.login) != null);
	}

	@Test
	public void doctorFormFlagsEmptyAndMalformedFields() throws Exception {
		// The city's home-visit data, as the reference sync stores it (the form is offered only then).
		URL vnd = new URL(System.getProperty(ApiHosts.PROPERTY) + "/data/1/collection/vnd/2?debug=1");
		try (Reader reader = new InputStreamReader(vnd.openStream(), "UTF-8")) {
			new Settings(main).setVndInfo(GsonUtilities.getGson().fromJson(reader, VndInfo.class));
		}
		CallDoctorFragment fragment = (CallDoctorFragment) CallDoctorFragment.newInstance();
		show(fragment);
		View form = fragment.getView();
		View send = form.findViewById(R.id.request_btn);
		// The color that validation puts on labels of failed fields, compared as an int.
		int signal = ContextCompat.getColor(main, R.color.validate_signal_color);

		// With an empty form, the conditions check comes first: its toast shows, and both the
		// conditions label and the district label take the signal color.
		send.performClick();
		assertEquals(main.getString(R.string.conditions_error), ShadowToast.getTextOfLatestToast());
		assertEquals(signal, ((TextView) form.findViewById(R.id.signal_conditions)).getCurrentTextColor());
		assertEquals(signal, ((TextView) form.findViewById(R.id.district_signal)).getCurrentTextColor());

		((SwitchButton) form.findViewById(R.id.aggre_conditions_btn)).setChecked(true);
		// Checking the switch clears the conditions label's signal color without another send.
		assertTrue(signal != ((TextView) form.findViewById(R.id.signal_conditions)).getCurrentTextColor());
		((EditText) form.findViewById(R.id.last_name)).setText("Иванов");
		// With conditions accepted and only the last name filled in, the next failing check is the
		// name.
		send.performClick();
		assertEquals(main.getString(R.string.enter_name), ShadowToast.getTextOfLatestToast());

		((EditText) form.findViewById(R.id.first_name)).setText("Иван");
		((EditText) form.findViewById(R.id.second_name)).setText("Иванович");
		((EditText) form.findViewById(R.id.birthday_date)).setText("10.05.1980");
		EditText phone = form.findViewById(R.id.phone);
		// Seven digits fail the phone check; the eleven digits set below pass it.
		phone.setText("7916123");
		send.performClick();
		assertEquals(main.getString(R.string.register_phone_incorrect), ShadowToast.getTextOfLatestToast());

		phone.setText("79161234567");
		send.performClick();
		// Once the name, birthday and phone pass, the next failing check is the street.
		assertEquals(main.getString(R.string.enter_street), ShadowToast.getTextOfLatestToast());
	}
}
