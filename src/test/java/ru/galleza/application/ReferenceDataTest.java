/*
 * Exercises the reference-data sync: cities, offices, work hours, tests and prices pulled from the
 * server into the local database, with the revision of each collection's last request recorded by
 * the server as lastRev. Each test starts from a new database and a reset server. Sync is started
 * either by posting OnUpdateDBTablesEvent on the app's event bus or through the UI (first start,
 * drawer, offices tab), and synced waits for it. assertCity then checks the stored city, its
 * offices and prices, and that prices were asked from revision 0.
 */
package ru.galleza.application;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.Spinner;

import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import ru.galleza.application.app.activities.CityPickActivity;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.app.fragments.CityPickFragment;
import ru.galleza.application.app.fragments.OfficesBaseFragment;
import ru.galleza.application.app.fragments.ViewOfficesAsListFragment;
import ru.galleza.application.data.DatabaseHelper;
import ru.galleza.application.data.Queries;
import ru.galleza.application.model.Country;
import ru.galleza.application.services.http.events.request.OnGetCitiesRequest;
import ru.galleza.application.services.http.events.request.OnUpdateDBTablesEvent;
import ru.galleza.application.services.http.events.respond.CitiesLoadedEvent;
import ru.galleza.application.utils.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.galleza.application.StartTest.column;
import static ru.galleza.application.StartTest.synced;

/**
 * Reference data: the sync and its revisions, the city picked at the first start, the city changed
 * later and the database reloaded by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferenceDataTest {

	static {
		// Runs when the class loads, before any test's Application is made.
		Backend.server();
	}

	/**
	 * Reads back what the sync stored in the database that db() writes to.
	 */
	private final Queries queries = new Queries();
	private Settings settings;

	@Before
	public void fresh() throws Exception {
		// A new database, then a server reset, then a Settings over this test's Application, since
		// Robolectric makes a new Application for each test.
		new StartTest().newDatabase();
		Backend.fresh();
		settings = new Settings(RuntimeEnvironment.getApplication());
	}

	/**
	 * Null when the server saw no request for that collection since the last fresh(); the tests
	 * rely on this to show that a collection was not asked for.
	 */
	private static String lastRev(String collection) {
		return Backend.server().lastRev(collection);
	}

	private static SQLiteDatabase db() {
		return DatabaseHelper.getInstance().getWritableDatabase();
	}

	/** The city saved and its offices and prices loaded, its prices asked from revision 0. */
	private void assertCity(int id, String name, String... offices) {
		assertEquals(id, settings.getCityId());
		assertEquals(name, settings.getCityName());
		assertEquals(Arrays.asList(offices), column(queries.getOfficesByCity(id), "name"));
		// Only checks that some price was stored, not its value.
		assertTrue(column(queries.getTestPrice_byAlphabet(id, ""), "price").size() > 0);
		assertEquals("0", lastRev("price/" + id));
	}

	private MainActivity startInMoscow() {
		// The faked location makes the first start pick Moscow by itself with no chooser; synced
		// gets 0 as the last-update stamp because no sync has run yet.
		StartTest.locate(55.751, 37.618);
		MainActivity main = StartTest.start();
		synced(0);
		return main;
	}

	@Test
	public void syncFillsTheTablesThenAsksOnlyForWhatChanged() {
		// The city is set before the reset sync so that prices are loaded for city 2.
		settings.setCity("Москва", 2, "RU");
		// A one-element array, so the anonymous listener can set it.
		boolean[] citiesLoaded = {false};
		Object listener = new Object() {
			@Subscribe
			public void on(CitiesLoadedEvent event) {
				citiesLoaded[0] = true;
			}
		};
		GallezaApp.getEventBus().register(listener);
		// Cities are asked for first and awaited through CitiesLoadedEvent; the Reset sync, which
		// reloads every table for city 2, is posted only after they are in.
		GallezaApp.getEventBus().post(new OnGetCitiesRequest(1301));
		Backend.idleUntil(() -> citiesLoaded[0], 5000);
		String ru = Country.RU.getDomainZone();
		GallezaApp.getEventBus().post(new OnUpdateDBTablesEvent(1302, 2, ru, null, OnUpdateDBTablesEvent.UpdationMode.Reset));
		synced(0);

		assertEquals(Arrays.asList("Москва", "Новосибирск"), column(queries.getCityList("RU"), "name"));
		assertEquals(Arrays.asList("Алматы"), column(queries.getCityList("KZ"), "name"));
		assertEquals(Arrays.asList("Профсоюзная", "Тверская"), column(queries.getOfficesByCity(2), "name"));
		assertEquals(Arrays.asList("Взятие анализов", "Выдача результатов"), column(queries.getWorkhourByOfficeId(1), "description"));
		// All eight tests have a price for city 2; the filter query below narrows the list by name
		// to one.
		assertEquals(8, column(queries.getTestPrice_byAlphabet(2, ""), "title").size());
		assertEquals(Arrays.asList("650"), column(queries.getTestPrice_byAlphabet(2, "с лейкоцитарной формулой"), "price"));

		// A test lost on the device, its stored test revision behind: the next sync asks for tests
		// alone, from that revision.
		db().execSQL("DELETE FROM test WHERE id = 301");
		db().execSQL("UPDATE revision SET revision = 1 WHERE name = 'test'");
		// Reset here so that lastRev below shows only what the Normal sync asked for.
		Backend.fresh();
		// The stamp from before this sync is passed to synced as the previous value.
		long first = settings.getLong("cities_last_update");
		GallezaApp.getEventBus().post(new OnUpdateDBTablesEvent(1302, 2, ru, null, OnUpdateDBTablesEvent.UpdationMode.Normal));
		synced(first);
		// Only tests were asked for, from the revision 1 set above; offices and prices were not
		// asked for at all, and the lost test came back, so there are eight again.
		assertEquals("1", lastRev("test"));
		assertNull(lastRev("office"));
		assertNull(lastRev("price/2"));
		assertEquals(8, column(queries.getTestPrice_byAlphabet(2, ""), "title").size());
	}

	@Test
	public void firstStartWithALocationPicksTheNearestCity() {
		StartTest.locate(55.03, 82.92);
		StartTest.start();
		synced(0);
		assertCity(5, "Новосибирск", "Красный проспект");
		// No price request for Moscow: only the nearest city was loaded.
		assertNull(lastRev("price/2"));
	}

	@Test
	public void firstStartWithoutALocationAsksForTheCity() {
		MainActivity main = StartTest.start();
		// Refusing location makes the app offer a city chooser instead; its message names the
		// suggested city and the positive button accepts it.
		Backend.answerPermissions(main, false);
		Backend.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag(CityPickFragment.TAG) != null, 5000);
		DialogFragment chooser = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(CityPickFragment.TAG);
		assertTrue(StartTest.text(chooser.getDialog().getWindow().getDecorView(), android.R.id.message).contains("Москва"));
		((AlertDialog) chooser.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		synced(0);
		assertCity(2, "Москва", "Профсоюзная", "Тверская");
	}

	@Test
	public void cityChangedInTheDrawerIsLoaded() {
		MainActivity main = startInMoscow();
		StartTest.openDrawer(main);
		main.findViewById(R.id.changeCitySection).performClick();
		// The drawer starts CityPickActivity for a result; the test builds it from that intent and
		// later hands its result back by hand.
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		CityPickActivity picker = Robolectric.buildActivity(CityPickActivity.class, pick.intent).setup().get();
		ListView cities = (ListView) picker.findViewById(android.R.id.list);
		// Two Russian cities once the list loads; switching to UA, which has none, and back checks
		// that the country filter reloads the list.
		Backend.idleUntil(() -> cities.getAdapter() != null && cities.getAdapter().getCount() == 2, 5000);
		Spinner countries = (Spinner) picker.findViewById(R.id.spinner);
		countries.setSelection(Country.UA.ordinal());
		Backend.idleUntil(() -> cities.getAdapter().getCount() == 0, 5000);
		countries.setSelection(Country.RU.ordinal());
		Backend.idleUntil(() -> cities.getAdapter().getCount() == 2, 5000);
		// Reset after the list loads, so lastRev shows only the sync for the picked city.
		Backend.fresh();
		cities.performItemClick(null, indexOf(cities, "Новосибирск"), 0);
		assertTrue(picker.isFinishing());
		long before = settings.getLong("cities_last_update");
		// Robolectric does not deliver activity results by itself; receiveResult passes the
		// picker's result to MainActivity, which starts the sync.
		shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		synced(before);
		assertCity(5, "Новосибирск", "Красный проспект");
	}

	@Test
	public void cityPickedInTheOfficesCityListIsLoaded() {
		MainActivity main = startInMoscow();
		// Waits until the offices fragment is current and resumed before touching its views.
		main.findViewById(R.id.thirdFrag).performClick();
		Backend.idleUntil(() -> main.getCurrentFragment() instanceof OfficesBaseFragment && main.getCurrentFragment().isResumed(), 5000);
		main.getCurrentFragment().getView().findViewById(R.id.offices_cities_tab).performClick();
		Backend.idleUntil(() -> cityList(main) != null && cityList(main).getAdapter() != null, 5000);
		Backend.fresh();
		long before = settings.getLong("cities_last_update");
		ListView cities = cityList(main);
		cities.performItemClick(null, indexOf(cities, "Новосибирск"), 0);
		synced(before);
		assertCity(5, "Новосибирск", "Красный проспект");
	}

	@Test
	public void reloadFromTheDrawerLoadsEverythingAgain() {
		MainActivity main = startInMoscow();
		// With the offices deleted by hand, the reload has to fetch them again: both cities and
		// offices are asked for from revision 0.
		db().execSQL("DELETE FROM office");
		Backend.fresh();
		long before = settings.getLong("cities_last_update");
		StartTest.openDrawer(main);
		main.findViewById(R.id.reloadDataBaseSection).performClick();
		synced(before);
		assertEquals("0", lastRev("city"));
		assertEquals("0", lastRev("office"));
		assertCity(2, "Москва", "Профсоюзная", "Тверская");
	}

	@Test
	public void reloadWithoutTheServerKeepsTheDataAndSaysSo() {
		MainActivity main = startInMoscow();
		// With the server stopped the reload fails; fresh() runs in finally, even when an
		// assertion fails.
		Backend.server().stop();
		try {
			StartTest.openDrawer(main);
			main.findViewById(R.id.reloadDataBaseSection).performClick();
			String cached = main.getString(R.string.low_signal_has_cache);
			// The low-signal-with-cache toast shows the failure was handled, and the offices from
			// the start's sync are still stored.
			Backend.idleUntil(() -> cached.equals(ShadowToast.getTextOfLatestToast()), 10000);
			assertEquals(Arrays.asList("Профсоюзная", "Тверская"), column(queries.getOfficesByCity(2), "name"));
		} finally {
			Backend.fresh();
		}
	}

	private static ListView cityList(MainActivity main) {
		// Null until the offices tab shows its list fragment with a view, so it can be polled.
		Fragment shown = main.getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.offices_container);
		return shown instanceof ViewOfficesAsListFragment && shown.getView() != null ? ((ViewOfficesAsListFragment) shown).getListView() : null;
	}

	/**
	 * Matches each adapter item's toString against the shown name; fails the test when the name is
	 * missing.
	 */
	private static int indexOf(ListView list, String item) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (item.equals(list.getAdapter().getItem(i).toString())) {
				return i;
			}
		}
		throw new AssertionError(item + " not listed");
	}
}
