/*
 * Drives the basket flow end to end on a Robolectric MainActivity that talks to the stub backend.
 * setUp resets the backend, runs signedIn (saved city and favourite office, the start-up sync,
 * then a login posted on the event bus) and keeps the local preorder service. The tests then check
 * that service's selected items, order id, price and patients after each UI step. bloodTests fills
 * the basket from a group list, and openBasket and removeFromBasket work the basket's expandable
 * list. waitTop and idle pace the looper, because most results come back asynchronously, so each
 * step must wait for the state the previous one produced.
 */
package ru.galleza.application;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import ru.galleza.application.app.activities.PreorderTermsActivity;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.app.fragments.AddPatientFragment;
import ru.galleza.application.app.fragments.BasketFinishFragment;
import ru.galleza.application.app.fragments.BasketFragment;
import ru.galleza.application.app.fragments.OrderHistoryFragment;
import ru.galleza.application.app.fragments.ViewTestsAndPricesByParentFragment;
import ru.galleza.application.model.Country;
import ru.galleza.application.model.OrderHistoryItem;
import ru.galleza.application.services.TestPreorderService;
import ru.galleza.application.services.http.events.request.OnLoginUserClassicEvent;
import ru.galleza.application.utils.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Basket and preorder, and a new patient for it: account 1, favourite office Тверская. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp")
public class BasketTest {

	static {
		// A static initializer runs once per class load, so the server is up before the first
		// setUp calls Backend.fresh.
		Backend.server();
	}

	/**
	 * Guid stored as the favourite office before the activity is built; FavouriteOfficeTest
	 * expects the same value after choosing Тверская.
	 */
	static final String TVERSKAYA = "9A1B2C3D-0001-4E5F-8A9B-000000000001";

	private MainActivity main;
	private TestPreorderService preorder;

	@Before
	public void setUp() {
		Backend.fresh();
		main = signedIn();
		// Read after sign-in; the tests take the basket's state from this service rather than from
		// the views.
		preorder = GallezaApp.getPreorderServiceLocal();
	}

	/** Moscow, favourite office Тверская, the start-up sync, then account 1 signed in. */
	static MainActivity signedIn() {
		// Settings are written before the activity is built so that its start-up reads them.
		Settings settings = new Settings(GallezaApp.getContext());
		settings.setShowAgreement(false);
		settings.setCountry(Country.RU.getCountryLongName());
		settings.setCity("Москва", 2, "RU");
		GallezaApp.getUserDataManager().setFavouriteOffice(TVERSKAYA, "Тверская");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Backend.answerPermissions(main, false); // location, asked at the start: the sync waits for the answer
		// cities_last_update turns positive once the sync has stored cities, so the login below is
		// never posted before the sync finishes.
		Backend.idleUntil(() -> settings.getLong("cities_last_update") > 0, 15000);
		Backend.tabsSettled(main);
		// Posts the same login event the sign-in screen would, without opening that screen.
		GallezaApp.getEventBus().post(new OnLoginUserClassicEvent(1204, "ivanov@example.com", "Passw0rd!", false, "t5-device"));
		Backend.idleUntil(() -> GallezaApp.getUserDataManager().isLoggedIn(), 5000);
		return main;
	}

	static void idle(long millis) {
		// Spins the looper for real wall-clock time: the condition only turns true after millis,
		// and the limit allows one extra second. For idle(200), end is now+200 and the limit is
		// 1200 ms.
		long end = System.currentTimeMillis() + millis;
		Backend.idleUntil(() -> System.currentTimeMillis() > end, millis + 1000);
	}

	static void waitTop(MainActivity main, Class<?> type) {
		// Both the type and isResumed must hold, because a fragment can be current before its view
		// is usable; the extra 200 ms lets work posted after resume run.
		Backend.idleUntil(() -> type.isInstance(main.getCurrentFragment()) && main.getCurrentFragment().isResumed(), 8000);
		idle(200);
	}

	/** The list row holding a text view whose text contains the given text, or null. */
	static View row(ViewGroup list, String text) {
		// A list view's children are only the rows laid out on screen, so a row scrolled off
		// returns null; the h720dp qualifier gives a tall screen so more rows are laid out.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Backend.shows(list.getChildAt(i), text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The tests of "Общий анализ крови" (101, 102) with their +/- buttons, from the Tests tab. */
	private ListView bloodTests() {
		main.onTestSectionTap();
		// The group fragment is pushed straight onto the tab stack instead of being reached by
		// taps, and the wait needs more than two laid-out rows before the lookups by text.
		Fragment list = ViewTestsAndPricesByParentFragment.newInstance(ViewTestsAndPricesByParentFragment.GROUP_TYPE, 11, null);
		main.getTabsStackManager().pushFragmentToTab(list);
		Backend.idleUntil(() -> list.getView() != null && ((ListView) list.getView().findViewById(android.R.id.list)).getChildCount() > 2, 8000);
		return list.getView().findViewById(android.R.id.list);
	}

	private ExpandableListView openBasket() {
		main.findViewById(R.id.bottom_button).performClick();
		waitTop(main, BasketFragment.class);
		ExpandableListView basket = main.findViewById(R.id.basket_list_view);
		// The adapter is set only once the basket's data has loaded, so callers can read groups
		// right away.
		Backend.idleUntil(() -> basket.getExpandableListAdapter() != null, 5000);
		return basket;
	}

	private void removeFromBasket(ExpandableListView basket, String title) {
		// Group 0 holds the basket's tests; it is expanded so their rows become children that row
		// can find.
		basket.expandGroup(0);
		idle(200);
		// If no row shows the title, row returns null and this call throws, failing the test.
		row(basket, title).findViewById(R.id.basket_list_item_view).performClick();
	}

	@Test
	public void placesPreorderFromBasket() {
		ListView tests = bloodTests();
		// Each add puts the test's product guid into the selected ids; two adds give prod-101 and
		// prod-102, as the next assertion checks.
		row(tests, "лейкоцитарной").findViewById(R.id.bucket_btn_add).performClick();
		row(tests, "СОЭ").findViewById(R.id.bucket_btn_add).performClick();
		assertEquals(new HashSet<>(Arrays.asList("prod-101", "prod-102")), preorder.getUserSelectedItemsIds());

		ExpandableListView basket = openBasket();
		removeFromBasket(basket, "СОЭ");
		// The order is set up on the server: 101 stays, with the blood draw (701) it needs.
		Backend.idleUntil(() -> preorder.getOrderId() != null && preorder.getAllItems().equals(new HashSet<>(Arrays.asList("prod-101", "prod-701"))), 5000);
		// The user's own selection holds only 101, while getAllItems above also includes 701; the
		// price is read from the service once the order exists.
		assertEquals(new HashSet<>(Arrays.asList("prod-101")), preorder.getUserSelectedItemsIds());
		assertEquals(850, preorder.getPrice());

		ExpandableListView patients = main.findViewById(R.id.basket_list_view);
		// Group 1 is the patients group: three patients plus the add-patient row make four
		// children, matching the three patients checked in newPatientNeedsSurname.
		Backend.idleUntil(() -> patients.getExpandableListAdapter() != null && patients.getExpandableListAdapter().getChildrenCount(1) == 4, 5000);
		// Collapsing the tests group moves the patient rows up so they are laid out and found by
		// row.
		patients.collapseGroup(0);
		patients.expandGroup(1);
		idle(200);
		row(patients, "Мария Иванова").performClick();
		// The chosen patient is kept as a contact id, here c-102.
		Backend.idleUntil(() -> "c-102".equals(preorder.getPatient()), 5000);

		main.findViewById(R.id.service_terms_text).performClick();
		// Robolectric records started activities without running them, so the terms screen is
		// built from the captured intent to check its title.
		Intent terms = shadowOf(main).getNextStartedActivity();
		assertEquals(PreorderTermsActivity.class.getName(), terms.getComponent().getClassName());
		PreorderTermsActivity termsScreen = Robolectric.buildActivity(PreorderTermsActivity.class, terms).setup().get();
		assertEquals(main.getString(R.string.scr_preorder_terms_title), termsScreen.getTitle().toString());

		View confirm = main.findViewById(R.id.accept_order_button);
		// Confirm stays disabled until the agreement box is checked, and is enabled right after
		// setChecked.
		assertFalse(confirm.isEnabled());
		((CompoundButton) main.findViewById(R.id.agreement_button)).setChecked(true);
		assertTrue(confirm.isEnabled());
		confirm.performClick();
		waitTop(main, BasketFinishFragment.class);
		// Placing the order empties the local basket before the finish screen moves on.
		assertTrue(preorder.getAllItems().isEmpty());

		// A few seconds later the finish screen leads to the history, which holds the new order.
		waitTop(main, OrderHistoryFragment.class);
		ListView history = main.findViewById(R.id.order_history_list_view);
		Backend.idleUntil(() -> history.getAdapter() != null && history.getAdapter().getCount() == 6, 5000);
		// The new order is read at position 1 of the six history entries.
		OrderHistoryItem placed = (OrderHistoryItem) history.getAdapter().getItem(1);
		assertEquals("NEWORDER", placed.getStatus());
		assertEquals("Мария", placed.getUserFirstName());
		assertEquals(850.0, placed.getPrice(), 0.0);
	}

	@Test
	public void removingTheLastTestClosesTheBasket() {
		ListView tests = bloodTests();
		row(tests, "СОЭ").findViewById(R.id.bucket_btn_add).performClick();
		ExpandableListView basket = openBasket();
		removeFromBasket(basket, "СОЭ");
		// Removing the only test leaves the basket and returns to the test list; the basket is
		// empty but the order id is kept.
		waitTop(main, ViewTestsAndPricesByParentFragment.class);
		assertTrue(preorder.getAllItems().isEmpty());
		assertNotNull(preorder.getOrderId());
	}

	@Test
	public void newPatientNeedsSurname() {
		ListView tests = bloodTests();
		row(tests, "СОЭ").findViewById(R.id.bucket_btn_add).performClick();
		row(tests, "лейкоцитарной").findViewById(R.id.bucket_btn_add).performClick();
		ExpandableListView basket = openBasket();
		removeFromBasket(basket, "СОЭ");
		// The patients list holds three entries once the order exists; the add row makes the
		// fourth child awaited next.
		Backend.idleUntil(() -> preorder.getOrderId() != null && preorder.getPatients().size() == 3, 5000);
		ExpandableListView patients = main.findViewById(R.id.basket_list_view);
		Backend.idleUntil(() -> patients.getExpandableListAdapter().getChildrenCount(1) == 4, 5000);
		patients.collapseGroup(0);
		patients.expandGroup(1);
		idle(200);
		// The add-patient row is found by its label string, not by a patient name.
		row(patients, main.getString(R.string.lay1_add_patient)).performClick();
		waitTop(main, AddPatientFragment.class);

		((EditText) main.findViewById(R.id.patient_login_field)).setText("petrov@example.com");
		((EditText) main.findViewById(R.id.patient_name_field)).setText("Павел");
		main.findViewById(R.id.birth_date_day_field).performClick();
		idle(200);
		// The date picker is looked up by its fragment tag; pressing done without changing
		// anything fills the year field with 1980.
		DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DATEPICKER");
		picker.getDialog().findViewById(R.id.done_button).performClick();
		assertEquals("1980", ((EditText) main.findViewById(R.id.birth_date_year_field)).getText().toString());

		main.findViewById(R.id.save_button).performClick();
		// Saving without a surname only shows the toast: after 1.5 s the add screen is still on
		// top and there are still three patients.
		assertEquals(main.getString(R.string.create_contact_lastname), ShadowToast.getTextOfLatestToast());
		idle(1500);
		assertTrue(main.getCurrentFragment() instanceof AddPatientFragment);
		assertEquals(3, preorder.getPatients().size());

		((EditText) main.findViewById(R.id.patient_surname_field)).setText("Петров");
		main.findViewById(R.id.save_button).performClick();
		waitTop(main, BasketFragment.class);
		assertEquals(4, preorder.getPatients().size());
		// After a successful save the new contact is the selected patient, so getPatient keys
		// straight into the patients map.
		assertEquals("Петров", preorder.getPatients().get(preorder.getPatient()).getSurnamename());
	}
}
