/*
 * Runs the tests catalogue end to end under Robolectric. startIn saves a country and city and
 * brings MainActivity up until the start-up sync has recorded a cities update. Each test then
 * opens the tests tab, reads the rows of whichever fragment fills it, taps rows or submits
 * searches, and compares the visible name-and-price strings. Loading and fragment changes finish
 * asynchronously, so every helper waits by idling the loopers until a condition holds. top()
 * chooses the fragment to read, and TestInfoTest reuses startIn, signIn, tap and started.
 */
package ru.galleza.application;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.app.fragments.SearchedTestsFragment;
import ru.galleza.application.app.fragments.ViewTestsAndPricesByParentFragment;
import ru.galleza.application.app.fragments.ViewTestsAndPricesInAlvabetFragment;
import ru.galleza.application.app.fragments.ViewTestsAndPricesInGroupsFragment;
import ru.galleza.application.app.fragments.ViewTestsAndPricesInProfilesFragment;
import ru.galleza.application.app.listitem.ListThreeItems;
import ru.galleza.application.model.Country;
import ru.galleza.application.services.http.events.request.OnLoginUserClassicEvent;
import ru.galleza.application.utils.Installation;
import ru.galleza.application.utils.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tests tab (groups, profiles, alphabet) and search, on the data of the start-up sync. */
@RunWith(RobolectricTestRunner.class)
public class TestsCatalogTest {

	@BeforeClass
	public static void server() {
		// before the app's first start in this JVM reads its hosts
		Backend.server();
	}

	/** MainActivity started with a saved city runs the start-up sync, as the app does. */
	static MainActivity startIn(String city, int cityId) {
		// Settings are written before the activity is built, so MainActivity's first start already
		// finds the country and the city and does not show the agreement.
		Settings settings = new Settings(GallezaApp.getContext());
		settings.setShowAgreement(false);
		settings.setCountry(Country.RU.getCountryLongName());
		settings.setCity(city, cityId, "RU");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Backend.answerPermissions(main, false); // location, asked at the start: the sync waits for the answer
		// The sync is treated as done once cities_last_update is positive, with a wait of up to
		// 10000 ms.
		Backend.idleUntil(() -> settings.getLong("cities_last_update") > 0, 10000);
		// the sync's delayed switch back to the results tab lands before the user's first tap
		Backend.tabsSettled(main);
		return main;
	}

	/** Signs in as the login screen on the results tab does. */
	static void signIn(MainActivity main) {
		// Posts OnLoginUserClassicEvent with fixed credentials and this installation's id, then
		// waits up to 5000 ms for the user data manager to report a login.
		GallezaApp.getEventBus().post(new OnLoginUserClassicEvent(1204, "ivanov@example.com", "Passw0rd!", false, Installation.id(main)));
		Backend.idleUntil(() -> GallezaApp.getUserDataManager().isLoggedIn(), 5000);
	}

	static Fragment top(MainActivity main) {
		// The tests tab nests its screens in tests_container inside the fragment held in
		// simple_fragment. When there is no such child, the outer fragment is returned, and null
		// is returned when nothing is shown.
		Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.simple_fragment);
		Fragment inner = f == null ? null : f.getChildFragmentManager().findFragmentById(R.id.tests_container);
		return inner != null ? inner : f;
	}

	/** The rows of the list the tests tab shows once it is filled by a screen of the given class. */
	static List<String> rows(MainActivity main, Class<?> screen) {
		// Requiring the expected class and a non-empty adapter keeps the rows of the previous
		// screen, still shown just after a tap, from being read.
		Backend.idleUntil(() -> screen.isInstance(top(main)) && list(main).getAdapter() != null
				&& list(main).getAdapter().getCount() > 0, 5000);
		List<String> rows = new ArrayList<>();
		ListView list = list(main);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			// A ListThreeItems row becomes field 1 and field 2 joined by a space, for example
			// "Глюкоза 300 руб.". Any other row, such as a group name, uses its toString.
			rows.add(row instanceof ListThreeItems ? ((ListThreeItems) row).getField(1) + " "
					+ ((ListThreeItems) row).getField(2) : row.toString());
		}
		return rows;
	}

	static ListView list(MainActivity main) {
		// Throws when top is null or has no view, so callers wait through rows or search first.
		return top(main).getView().findViewById(android.R.id.list);
	}

	static void tap(MainActivity main, String row, Class<?> screen) {
		// Finding the row through rows also waits for the screen, and the failed assertion names
		// the missing row.
		int i = rows(main, screen).indexOf(row);
		assertTrue(row, i >= 0);
		// performItemClick goes through the list's item-click listener as a tap would, and idling
		// then runs the fragment change or the startActivity that it triggers.
		shadowOf(list(main)).performItemClick(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent started(Activity activity, Class<?> cls) {
		// Takes the recorded started intents in order until one targets cls, and returns null if
		// none does. Every intent taken, matching or not, is removed, so a later call does not see
		// it again.
		for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		return null;
	}

	private static SearchView searchView(View v) {
		if (v instanceof SearchView) {
			return (SearchView) v;
		}
		// Searches the view tree depth first for the first SearchView. For a view that is not a
		// ViewGroup, the loop condition fails at once.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			SearchView s = searchView(((ViewGroup) v).getChildAt(i));
			if (s != null) {
				return s;
			}
		}
		return null;
	}

	/** The action bar's magnifier, then the query submitted from its SearchView. */
	private static void search(MainActivity main, String query) {
		// Idling after the click lets the action item's effect land before the decor view is
		// searched for the SearchView.
		main.findViewById(R.id.action_search).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With submit set to true, setQuery fires the query listener's submit, as pressing search
		// on the keyboard would.
		searchView(main.getWindow().getDecorView()).setQuery(query, true);
		// Done when the search fragment shows and either its progress is gone or textView is
		// visible. The second case covers a search with no results, as with "печень".
		Backend.idleUntil(() -> top(main) instanceof SearchedTestsFragment
				&& (top(main).getView().findViewById(R.id.llProgress).getVisibility() == View.GONE
				|| top(main).getView().findViewById(R.id.textView).getVisibility() == View.VISIBLE), 5000);
	}

	@Test
	public void testsTabListsTheCitysGroupsAndAGroupOpensItsTestsWithPrices() {
		MainActivity main = startIn("Москва", 2);
		main.findViewById(R.id.secondFrag).performClick();
		// roots of the server's test groups that hold a test priced in the city; "Архив" is deleted
		assertEquals("[Гематология, Биохимия, Инфекции]", rows(main, ViewTestsAndPricesInGroupsFragment.class).toString());
		tap(main, "Гематология", ViewTestsAndPricesInGroupsFragment.class);
		List<String> tests = rows(main, ViewTestsAndPricesByParentFragment.class);
		// Rows pair each test with its price in the chosen city, here Москва, id 2.
		assertTrue(tests.toString(), tests.contains("Общий анализ крови с лейкоцитарной формулой 650 руб."));
		assertTrue(tests.toString(), tests.contains("СОЭ 250 руб."));
	}

	@Test
	public void profilesAndAlphabetTabsListTheServersProfilesAndTests() {
		MainActivity main = startIn("Москва", 2);
		main.findViewById(R.id.secondFrag).performClick();
		// Waiting for the groups screen first makes the tab clicks act on a tests tab that is
		// already filled.
		rows(main, ViewTestsAndPricesInGroupsFragment.class);
		main.findViewById(R.id.tests_profiles_tab).performClick();
		assertEquals("[Комплексные обследования]", rows(main, ViewTestsAndPricesInProfilesFragment.class).toString());
		main.findViewById(R.id.tests_alphabet_tab).performClick();
		List<String> all = rows(main, ViewTestsAndPricesInAlvabetFragment.class);
		assertTrue(all.toString(), all.contains("Глюкоза 300 руб."));
		assertTrue(all.toString(), all.contains("Профиль «Чекап базовый» 1100 руб."));
	}

	@Test
	public void anotherCityShowsOnlyItsOwnTestsAndPrices() {
		// City 5 has prices of its own. The same blood test costs 600 rather than 650 there, and
		// СОЭ, which has no price there, is missing from the group.
		MainActivity main = startIn("Новосибирск", 5);
		main.findViewById(R.id.secondFrag).performClick();
		tap(main, "Гематология", ViewTestsAndPricesInGroupsFragment.class);
		List<String> tests = rows(main, ViewTestsAndPricesByParentFragment.class);
		assertTrue(tests.toString(), tests.contains("Общий анализ крови с лейкоцитарной формулой 600 руб."));
		assertTrue(tests.toString(), !tests.toString().contains("СОЭ"));
	}

	@Test
	public void searchFindsTestsByNameAndNothingForAWordNoTestHolds() {
		MainActivity main = startIn("Москва", 2);
		main.findViewById(R.id.secondFrag).performClick();
		rows(main, ViewTestsAndPricesInGroupsFragment.class);
		search(main, "глюк");
		List<String> found = rows(main, SearchedTestsFragment.class);
		assertTrue(found.toString(), found.contains("Глюкоза 300 руб."));
		// Only rows that contain "руб." are counted, so glucose must be the only priced test that
		// matches "глюк".
		assertEquals(found.toString(), 1, found.stream().filter(r -> r.contains("руб.")).count());
		// Back leaves the search screen, and the groups are waited for again before the next
		// search.
		main.onBackPressed();
		rows(main, ViewTestsAndPricesInGroupsFragment.class);
		search(main, "печень");
		// textView is visible when a search finds nothing, and the list then has either no adapter
		// or an empty one.
		assertEquals(View.VISIBLE, top(main).getView().findViewById(R.id.textView).getVisibility());
		assertTrue(list(main).getAdapter() == null || list(main).getAdapter().getCount() == 0);
	}

	@Test
	public void searchMatchesCapitalLettersAndPriceCodes() {
		MainActivity main = startIn("Москва", 2);
		main.findViewById(R.id.secondFrag).performClick();
		rows(main, ViewTestsAndPricesInGroupsFragment.class);
		// An upper-case query still finds "Холестерин общий", and "P1" finds the profile by its
		// price code, the same code the info screen's header shows for it.
		search(main, "ХОЛЕСТЕРИН");
		assertTrue(rows(main, SearchedTestsFragment.class).contains("Холестерин общий 320 руб."));
		main.onBackPressed();
		rows(main, ViewTestsAndPricesInGroupsFragment.class);
		search(main, "P1");
		assertTrue(rows(main, SearchedTestsFragment.class).contains("Профиль «Чекап базовый» 1100 руб."));
	}
}
