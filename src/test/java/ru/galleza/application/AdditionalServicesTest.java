/*
 * Drives the app's additional-services screens end to end under Robolectric against a stub server:
 * a Moscow doctor-visit request with a chosen test, an address and a date, and a Novosibirsk
 * question to a doctor. Each test calls startIn first, which saves the city, waits for the
 * start-up sync and opens the services tab. The helpers then walk the form, open the address
 * screen and pick dates while the main activity is stopped and restarted as on a device.
 * Assertions read the stub server's recorded requests, the toasts and the visible text.
 */
package ru.galleza.application;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import ru.galleza.application.app.activities.CallDoctorChooseAddressActivity;
import ru.galleza.application.app.activities.OrderHistoryActivity;
import ru.galleza.application.app.activities.RequestsConditionsActivity;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.app.fragments.CallDoctorFragment;
import ru.galleza.application.app.fragments.SendQuestionFragment;
import ru.galleza.application.app.fragments.ServicesFragment;
import ru.galleza.application.app.fragments.ViewTestsAndPricesInAlvabetFragment;
import ru.galleza.application.model.Country;
import ru.galleza.application.services.http.events.progress.RequestStopsEvent;
import ru.galleza.application.services.http.events.respond.OnAddingsEvent;
import ru.galleza.application.utils.Settings;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The additional-services tab: a doctor visit in Moscow and a question to a doctor in Novosibirsk. */
@RunWith(RobolectricTestRunner.class)
public class AdditionalServicesTest {

	/**
	 * Replaced before every test by freshServer, so the requests it records belong to the current
	 * test only.
	 */
	private StubServer server;
	/**
	 * Kept so addressScreen and backFrom can stop and restart the main activity around the address
	 * screen.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	/**
	 * Set once the sync request with code 1302 reports that it stopped; startIn waits on it.
	 */
	private boolean synced;
	/**
	 * Counts OnAddingsEvent posts; openCallDoctor compares it before and after opening the form to
	 * know the extra fees have loaded.
	 */
	private int addings;

	static {
		// Runs once per class load, before any test, so the shared backend is up before
		// freshServer asks for a fresh instance.
		Backend.server();
	}

	@Before
	public void freshServer() {
		server = Backend.fresh();
	}

	/** The city saved as CityPickActivity stores it, then the app's start-up sync (request 1302). */
	private void startIn(String city, int cityId) {
		// The settings must be written before the activity is built, because start-up reads the
		// city from them.
		Settings settings = new Settings(GallezaApp.getContext());
		settings.setShowAgreement(false);
		settings.setCountry(Country.RU.getUniversalName());
		settings.setCity(city, cityId, "RU");
		// The subscriber is registered before the activity starts, so the start-up sync events are
		// not missed.
		GallezaApp.getEventBus().register(new Object() {
			@Subscribe
			public void stops(RequestStopsEvent event) {
				// The OR keeps the flag true once set, even if later requests with other codes
				// stop after it.
				synced |= event.getInitialEvent().getRequestCode() == 1302;
			}

			@Subscribe
			public void addings(OnAddingsEvent event) {
				addings++;
			}
		});
		// setup() drives the activity through create, start, resume and visible.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		Backend.answerPermissions(main, false); // location, asked at the start: the sync waits for the answer
		// The limit is 10000 for the first sync.
		Backend.idleUntil(() -> synced, 10000);
		// The start-up's own switch to the results tab runs 200 ms (real time) after the sync began.
		long settled = System.currentTimeMillis() + 300;
		// The deadline is 300 ms of wall-clock time, 100 ms past the 200 ms switch, so the tab
		// click below is not overridden by that switch.
		Backend.idleUntil(() -> System.currentTimeMillis() > settled, 1000);
		main.findViewById(R.id.fourFrag).performClick();
	}

	private Fragment top() {
		// The visible screen is whichever fragment sits in the simple_fragment container.
		return main.getSupportFragmentManager().findFragmentById(R.id.simple_fragment);
	}

	private void waitTop(Class<? extends Fragment> type) {
		// The type check alone is not enough: a fragment can already be attached before its view
		// exists, and the helpers read views right after this wait.
		Backend.idleUntil(() -> type.isInstance(top()) && top().getView() != null, 5000);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private void openCallDoctor() {
		waitTop(ServicesFragment.class);
		// Read before the click, so that addings from earlier openings of the form do not satisfy
		// the wait.
		int before = addings;
		main.findViewById(R.id.services_call_doctor).performClick();
		waitTop(CallDoctorFragment.class);
		Backend.idleUntil(() -> addings > before, 5000);
	}

	/** "Choose tests", the alphabetical tab, "+" on the test's row, back to the form. */
	private void chooseTest(String title) {
		main.findViewById(R.id.choose_tests_btn).performClick();
		// The tabs only exist once the test-choosing screen has inflated.
		Backend.idleUntil(() -> main.findViewById(R.id.tests_alphabet_tab) != null, 3000);
		main.findViewById(R.id.tests_alphabet_tab).performClick();
		// The wait is on laid-out rows of the list, not on adapter items, because the loop below
		// reads row views.
		Backend.idleUntil(() -> {
			Fragment tab = top().getChildFragmentManager().findFragmentById(R.id.tests_container);
			return tab instanceof ViewTestsAndPricesInAlvabetFragment && tab.getView() != null
					&& ((ListView) tab.getView().findViewById(android.R.id.list)).getChildCount() > 0;
		}, 5000);
		ListView list = (ListView) top().getChildFragmentManager().findFragmentById(R.id.tests_container).getView().findViewById(android.R.id.list);
		// Only rows already laid out are visited, and "+" is clicked on every one of them that
		// shows the title, so a title that appears twice adds twice.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Backend.shows(list.getChildAt(i), title)) {
				list.getChildAt(i).findViewById(R.id.bucket_btn_add).performClick();
			}
		}
		// Back returns from the test choice to the form, which then lists the chosen tests.
		main.onBackPressed();
		waitTop(CallDoctorFragment.class);
		Backend.idleUntil(() -> ((ViewGroup) main.findViewById(R.id.list_of_tests)).getChildCount() > 0, 5000);
	}

	/** The address screen started from the form, shown while MainActivity is stopped, as on a device. */
	private CallDoctorChooseAddressActivity addressScreen() {
		// The intent comes from the main activity's record of started activities, so it must be
		// read before anything else starts one.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(CallDoctorChooseAddressActivity.class.getName(), intent.getComponent().getClassName());
		// Pausing and stopping the main activity first matches a device, where the form is in the
		// background while the address screen is shown.
		controller.pause().stop();
		return Robolectric.buildActivity(CallDoctorChooseAddressActivity.class, intent).setup().get();
	}

	private void backFrom(CallDoctorChooseAddressActivity screen) {
		// The address screen finishes on its own after a pick; the test only returns once it has.
		Backend.idleUntil(screen::isFinishing, 5000);
		controller.restart().resume();
		// Idling the main looper lets posted work from the restart, such as filling in the street,
		// run before the caller asserts.
		shadowOf(main.getMainLooper()).idle();
	}

	private void pickDate(int button, int year, int month, int day) {
		main.findViewById(button).performClick();
		shadowOf(main.getMainLooper()).idle();
		// The picker is looked up by the tag its button uses: birthday_btn maps to
		// BIRTHDAYDATEPICKER, and any other button to DRIVEDATEPICKER.
		CalendarDatePickerDialogFragment picker = (CalendarDatePickerDialogFragment) main.getSupportFragmentManager()
				.findFragmentByTag(button == R.id.birthday_btn ? "BIRTHDAYDATEPICKER" : "DRIVEDATEPICKER");
		// A year of 0 leaves the picker's preselected date and only presses done. The month is
		// zero-based, so (1985, 2, 5) is sent as 05.03.1985.
		if (year > 0) {
			picker.onDayOfMonthSelected(year, month, day);
		}
		picker.getDialog().findViewById(com.codetroopers.betterpickers.R.id.done_button).performClick();
		shadowOf(main.getMainLooper()).idle();
	}

	@Test
	public void doctorVisitRequestGoesToTheServerAndIntoTheHistory() {
		startIn("Москва", 2);
		openCallDoctor();
		chooseTest("Глюкоза");
		// 300 for the test, 200 + 500 for its extra fees (701, 702) loaded from the synced tests.
		assertEquals("1 000 руб.", text(R.id.total_test_cost));
		assertEquals("1 000 руб.", text(R.id.total_cost));

		long t = SystemClock.uptimeMillis();
		// Only ACTION_UP is sent to the street field, and that single event starts the address
		// screen.
		main.findViewById(R.id.street).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		CallDoctorChooseAddressActivity address = addressScreen();
		((TextView) address.findViewById(R.id.search_query)).setText("Тверская 7");
		ListView suggestions = (ListView) address.findViewById(R.id.address_list);
		// Suggestions come in asynchronously; the query should yield exactly one.
		Backend.idleUntil(() -> suggestions.getAdapter().getCount() == 1, 5000);
		shadowOf(suggestions).performItemClick(0);
		backFrom(address);
		// The street shows the suggestion's full form, not the typed query.
		assertEquals("Тверская улица, 7", text(R.id.street));

		((TextView) main.findViewById(R.id.last_name)).setText("Петров");
		((TextView) main.findViewById(R.id.first_name)).setText("Пётр");
		((TextView) main.findViewById(R.id.second_name)).setText("Петрович");
		((TextView) main.findViewById(R.id.comments)).setText("Подъезд 2 & 3");
		pickDate(R.id.birthday_btn, 1985, 2, 5);
		// Year 0 confirms the visit date as preselected.
		pickDate(R.id.drive_btn, 0, 0, 0);
		((Spinner) main.findViewById(R.id.districts_list)).setSelection(1);
		((CompoundButton) main.findViewById(R.id.aggre_conditions_btn)).setChecked(true);
		shadowOf(main.getMainLooper()).idle();
		// The total rises from 1 000 to 2 500 once the district and the other fields are set.
		assertEquals("2 500 руб.", text(R.id.total_cost));

		main.findViewById(R.id.request_btn).performClick();
		// The first press without a phone only shows a toast, so the stub server records nothing
		// yet.
		assertEquals(main.getString(R.string.enter_phone), ShadowToast.getTextOfLatestToast());
		((TextView) main.findViewById(R.id.phone)).setText("79165554433");
		main.findViewById(R.id.request_btn).performClick();
		// The request has gone out once the server has it and the bucket has been emptied.
		Backend.idleUntil(() -> !server.doctorRequests().isEmpty() && GallezaApp.getBucketService().getItems().isEmpty(), 5000);

		// The first recorded request is the one just sent, because freshServer reset the recorded
		// requests.
		Map<String, String> request = server.doctorRequests().get(0);
		assertEquals("77", request.get("GALLEZA_RU_REGION"));
		assertEquals("Петров", request.get("ORDER_PROP_7"));
		assertEquals("Подъезд 2 & 3", request.get("ORDER_PROP_23"));
		assertEquals("Тверская улица, 7", request.get("ORDER_PROP_5"));
		assertEquals("05.03.1985", request.get("ORDER_PROP_26"));
		assertEquals("В пределах МКАД", request.get("ORDER_PROP_21"));
		// The chosen test's id 201 comes first, followed by its fee ids 701 and 702.
		assertEquals("201 701 702", request.get("ORDER_ITEMS[0]") + " " + request.get("ORDER_ITEMS[1]") + " " + request.get("ORDER_ITEMS[2]"));
		// A successful send clears the address and re-enables the button for the next request.
		assertEquals("", text(R.id.street));
		assertTrue(main.findViewById(R.id.request_btn).isEnabled());

		main.findViewById(R.id.history_btn).performClick();
		// The history screen is built from the intent the history button started.
		OrderHistoryActivity history = Robolectric.buildActivity(OrderHistoryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView rows = (ListView) history.findViewById(R.id.requests_history_list);
		assertEquals(1, rows.getAdapter().getCount());
		// The history row is matched to the sent request by the id the server gave it.
		assertTrue(rows.getAdapter().getItem(0).toString().contains(request.get("id")));
	}

	@Test
	public void extraFeesCountOnceWhenTheFormIsOpenedAgain() {
		startIn("Москва", 2);
		openCallDoctor();
		// Back leaves the form, so the second openCallDoctor opens it again and loads the extra
		// fees a second time.
		main.onBackPressed();
		openCallDoctor();
		chooseTest("Глюкоза");
		// Still 300 + 200 + 500, so fees loaded by the earlier opening are not added again.
		assertEquals("1 000 руб.", text(R.id.total_test_cost));

		main.findViewById(R.id.conditions_btn).performClick();
		Intent conditions = shadowOf(main).getNextStartedActivity();
		assertEquals(RequestsConditionsActivity.class.getName(), conditions.getComponent().getClassName());
		assertTrue(conditions.getStringExtra("conditions").contains("Условия"));
		// Building the activity with that intent checks that it sets up without an exception.
		Robolectric.buildActivity(RequestsConditionsActivity.class, conditions).setup();
	}

	@Test
	public void addressIsPickedOnTheMap() {
		startIn("Москва", 2);
		openCallDoctor();
		main.findViewById(R.id.map_btn).performClick();
		// My-location tapped before the map is ready.
		Intent intent = shadowOf(main).getNextStartedActivity();
		controller.pause().stop();
		// Only created, not started, so my_location can be tapped before the map exists.
		ActivityController<CallDoctorChooseAddressActivity> screen = Robolectric.buildActivity(CallDoctorChooseAddressActivity.class, intent).create();
		screen.get().findViewById(R.id.my_location).performClick();
		CallDoctorChooseAddressActivity address = screen.start().postCreate(null).resume().visible().get();
		View map = address.findViewById(R.id.map_fragment_layout);
		// A width above zero means the map view has been laid out, so the centre coordinates below
		// are real.
		Backend.idleUntil(() -> map.getWidth() > 0, 3000);
		long t = SystemClock.uptimeMillis();
		// A DOWN then an UP 50 ms later at the centre of the map makes a tap there.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
		TextView found = (TextView) address.findViewById(R.id.address_text);
		// The geocoded address nearest to the tapped point, "<street>, <house>".
		Backend.idleUntil(() -> found.getText().toString().contains(", "), 5000);
		// Confirming hands the shown address back to the form and finishes the screen, which
		// backFrom waits on.
		address.findViewById(R.id.affirm_address).performClick();
		backFrom(address);
		// The form shows exactly the text of the geocoded address.
		assertEquals(found.getText().toString(), text(R.id.street));
	}

	@Test
	public void questionGoesToTheFeedbackFormAndIsReportedSent() {
		startIn("Новосибирск", 5);
		// No tab or button is pressed for Novosibirsk: the question form is already on top after
		// startIn.
		waitTop(SendQuestionFragment.class);
		assertEquals(main.getString(R.string.ask_question_to_doctor), main.getTitle().toString());
		assertEquals("Новосибирск", text(R.id.city));
		fillQuestion();
		main.findViewById(R.id.category).performClick();
		// The category list opens in a popup window, found through the application's latest popup.
		Backend.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null, 3000);
		ListView categories = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listView);
		// The second entry is picked; the form sends it as "3".
		shadowOf(categories).performItemClick(1);
		main.findViewById(R.id.send).performClick();
		// Completion is detected by the sent toast, not by the server, so the form fields are
		// final when read.
		Backend.idleUntil(() -> main.getString(R.string.question_has_been_sent).equals(ShadowToast.getTextOfLatestToast()), 5000);

		Map<String, String> form = server.feedback().get(0);
		assertEquals("Анна", form.get("whoami_name"));
		assertEquals("anna@example.com", form.get("whoami_email"));
		assertEquals("Новосибирск", form.get("customfields-tf-1-tf"));
		assertEquals("3", form.get("categories"));
		assertEquals("Можно ли завтракать?", form.get("content-text-ta"));
		// Only the question is checked for clearing after a send.
		assertEquals("", text(R.id.question));
	}

	@Test
	public void questionWithoutAPickedCategoryIsNotSent() {
		startIn("Новосибирск", 5);
		waitTop(SendQuestionFragment.class);
		fillQuestion();
		((TextView) main.findViewById(R.id.category)).setText("Гематология");
		// Text typed into the category field is not a pick, so the send is refused with a toast.
		main.findViewById(R.id.send).performClick();
		assertEquals(main.getString(R.string.enter_question_category), ShadowToast.getTextOfLatestToast());
		// The button is disabled for a while after a press; waiting for it to come back gives any
		// send time to reach the server before the emptiness check.
		Backend.idleUntil(() -> main.findViewById(R.id.send).isEnabled(), 1000);
		assertTrue(server.feedback().isEmpty());
	}

	@Test
	public void callButtonDialsTheQuestionPhone() {
		// Telephony and CALL_PHONE are set before the activity starts, so the call button dials
		// directly.
		shadowOf(GallezaApp.getContext().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		startIn("Новосибирск", 5);
		waitTop(SendQuestionFragment.class);
		main.findViewById(R.id.call).performClick();
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + main.getString(R.string.question_phone), call.getDataString());
	}

	/**
	 * Fills the name, e-mail, caption and question, but not the category, which each test sets in
	 * its own way.
	 */
	private void fillQuestion() {
		((TextView) main.findViewById(R.id.name)).setText("Анна");
		((TextView) main.findViewById(R.id.email)).setText("anna@example.com");
		((TextView) main.findViewById(R.id.caption)).setText("Подготовка");
		((TextView) main.findViewById(R.id.question)).setText("Можно ли завтракать?");
	}
}
