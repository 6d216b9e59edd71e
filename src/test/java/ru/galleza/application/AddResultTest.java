/*
 * Robolectric tests that tap "+" on the results list, fill the add-result form on the own or
 * relative tab, and submit it. Each test signs in through ResultsTest.signedIn and waits with
 * Backend.idleUntil for the list or a toast. The expected group and child counts and the patient
 * data come from the stub server. Backend.fresh restores that server before every test, so one
 * test's addition is not seen by the next.
 */
package ru.galleza.application;

import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;

import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.app.fragments.AddMyResultFragment;
import ru.galleza.application.app.fragments.AddRelativeResultFragment;
import ru.galleza.application.app.fragments.AddResultTabFragment;
import ru.galleza.application.app.fragments.ViewResultsListFragment;
import ru.galleza.application.model.api.ResultListItem;
import ru.galleza.application.model.api.ResultShowShort;
import ru.galleza.application.model.api.profile.Patient;
import ru.galleza.application.services.http.events.request.OnGetUserData;
import ru.galleza.application.services.http.events.request.ShortResultDataShownEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** "+" on the results list adds an order number as one's own or as a relative's. */
@RunWith(RobolectricTestRunner.class)
public class AddResultTest {

	@BeforeClass
	public static void server() {
		// Starts the one stub server and points the app at it before any test runs.
		Backend.server();
	}

	@Before
	public void freshServer() {
		// Each test sees the server's initial data, so the counts asserted below do not depend on
		// test order.
		Backend.fresh();
	}

	/** Opens the add-result screen from the list's "+", on the given page, and submits the form. */
	private static void add(MainActivity main, int tab, Class<?> page, String inz, String surname, String firstName, String day, String month, String year) {
		main.findViewById(R.id.imgPlus).performClick();
		// Waits until the add screen is on top and its button exists, because the tab and field
		// lookups below rely on its views.
		Backend.idleUntil(() -> ResultsTest.top(main) instanceof AddResultTabFragment && main.findViewById(R.id.btnAddOrder) != null, 5000);
		main.findViewById(tab).performClick();
		// The page is a child fragment of the add screen. Its view must exist before the fields it
		// holds can be found.
		Backend.idleUntil(() -> {
			Fragment shown = ResultsTest.top(main).getChildFragmentManager().findFragmentById(R.id.add_result_container);
			return page.isInstance(shown) && shown.getView() != null;
		}, 5000);
		((EditText) main.findViewById(R.id.txtINZ)).setText(inz);
		((EditText) main.findViewById(R.id.txtSurname)).setText(surname);
		((EditText) main.findViewById(R.id.txtFirstName)).setText(firstName);
		((EditText) main.findViewById(R.id.txtDay)).setText(day);
		((EditText) main.findViewById(R.id.txtMonth)).setText(month);
		((EditText) main.findViewById(R.id.txtYear)).setText(year);
		// The form is submitted with whatever was typed. An empty first name is passed unchanged
		// in the own-result test.
		main.findViewById(R.id.btnAddOrder).performClick();
	}

	/** Waits for the list to show the group with that many results. */
	private static ExpandableListAdapter listAfterAdding(MainActivity main, int group, int results) {
		// Checking the group count first means getChildrenCount is asked only for a group that
		// exists. With group 2, at least three groups must be shown.
		Backend.idleUntil(() -> ResultsTest.top(main) instanceof ViewResultsListFragment && ResultsTest.list(main) != null
				&& ResultsTest.list(main).getExpandableListAdapter().getGroupCount() > group
				&& ResultsTest.list(main).getExpandableListAdapter().getChildrenCount(group) == results, 10000);
		// Each successful addition shows this toast. It is checked only after the list has
		// updated, so the toast has already appeared.
		assertEquals(main.getString(R.string.result_added_to_account), ShadowToast.getTextOfLatestToast());
		return ResultsTest.list(main).getExpandableListAdapter();
	}

	@Test
	public void ownResultIsAddedAndListed() {
		MainActivity main = ResultsTest.signedIn();
		add(main, R.id.add_my_result_tab, AddMyResultFragment.class, "100200399", "Иванов", "", "10", "05", "1980");
		// Group 0 with four results, the added one first among them.
		ExpandableListAdapter list = listAfterAdding(main, 0, 4);
		assertTrue(((Patient) list.getGroup(0)).isMine());
		assertEquals("100200399", ((ResultListItem) list.getChild(0, 0)).getInz());
	}

	@Test
	public void relativesResultIsAddedAndListedUnderThem() {
		MainActivity main = ResultsTest.signedIn();
		add(main, R.id.add_relative_result_tab, AddRelativeResultFragment.class, "100200398", "Иванов", "Пётр", "20", "03", "2012");
		// The relative's order appears as a third group, at index 2, with one result.
		ExpandableListAdapter list = listAfterAdding(main, 2, 1);
		Patient child = (Patient) list.getGroup(2);
		assertFalse(child.isMine());
		assertTrue(child.getFullname().startsWith("Иванов Пётр"));
		assertEquals("100200398", ((ResultListItem) list.getChild(2, 0)).getInz());
	}

	@Test
	public void resultAlreadyInTheAccountIsRefused() {
		MainActivity main = ResultsTest.signedIn();
		// The server's data already holds this order number in the account, so it is refused.
		add(main, R.id.add_my_result_tab, AddMyResultFragment.class, "100200301", "Иванов", "Иван", "10", "05", "1980");
		String expected = main.getString(R.string.result_was_already_added);
		Backend.idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 10000);
		// After the refusal the add screen stays open and the button is enabled again for another
		// try.
		assertTrue(ResultsTest.top(main) instanceof AddResultTabFragment);
		assertTrue(main.findViewById(R.id.btnAddOrder).isEnabled());
	}

	@Test
	public void prefillRequestReturnsTheOrdersPatient() {
		ResultsTest.signedIn();
		ShortResultDataShownEvent[] got = new ShortResultDataShownEvent[1];
		// An anonymous subscriber keeps the event in a one-element array, because a lambda-like
		// body can only write through a final reference.
		GallezaApp.getEventBus().register(new Object() {
			@Subscribe
			public void on(ShortResultDataShownEvent event) {
				got[0] = event;
			}
		});
		// As AddMyResultFragment asks when it is given a reqId.
		GallezaApp.getEventBus().post(new OnGetUserData(1212, GallezaApp.getUserDataManager().getToken(), "r-303"));
		// The reply arrives on the main looper, which idleUntil runs until the subscriber has been
		// called.
		Backend.idleUntil(() -> got[0] != null, 5000);
		ResultShowShort data = got[0].getDataSet();
		// The birth date comes back as a plain yyyyMMdd string.
		assertEquals("19841102", data.getBirthdate());
		assertEquals("Иванова", data.getSurname());
		assertEquals("Мария", data.getFirstName());
	}
}
