/*
 * Exercises the offices tab under Robolectric with a fixed device location near one office. Each
 * test starts from the setup method, which makes a new database, syncs and opens the offices tab;
 * the tests then read the nearby list and its search, the cities and map sub-tabs, and the office
 * screen. tab() returns whichever sub-tab fragment is shown; loaded and names read list rows as
 * maps keyed by "name". LaterFilter, installed through @Config, posts adapter filtering to the
 * main looper so search results arrive on a later turn.
 */
package ru.galleza.application;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFilter;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.galleza.application.app.activities.OfficeActivity;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.app.fragments.OfficesBaseFragment;
import ru.galleza.application.app.fragments.ViewOfficesAsListFragment;
import ru.galleza.application.app.fragments.ViewOfficesByDistanceFragment;
import ru.galleza.application.app.fragments.ViewOfficesByDistanceSearchResulsFragment;
import ru.galleza.application.app.fragments.ViewOfficesInMapFragment;
import ru.galleza.application.model.Country;
import ru.galleza.application.utils.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The offices tab: nearby list, search, map, and the office screen with hours, route and call. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OfficesTest.LaterFilter.class)
public class OfficesTest {

	/** Robolectric's Filter publishes at once; on a device the results come on a later main-loop turn. */
	@Implements(Filter.class)
	public static class LaterFilter extends ShadowFilter {
		/**
		 * Replaces the immediate filtering for every Filter in this class's tests.
		 */
		@Implementation
		protected void filter(CharSequence constraint, Filter.FilterListener listener) {
			// Posting defers the base filtering to a later turn of the main looper, so the code
			// under test must cope with results that come after the call returns.
			new Handler(Looper.getMainLooper()).post(() -> super.filter(constraint, listener));
		}
	}

	static {
		// Started once per class load, before the setup of the first test.
		Backend.server();
	}

	/** A few steps from the Тверская office, some 8 km from Профсоюзная. */
	private static final LatLng HERE = new LatLng(55.7585, 37.613);

	private MainActivity main;

	@Before
	public void startOnTheOfficesTab() throws Exception {
		// A new database each time keeps offices or settings from an earlier test out of this one.
		new StartTest().newDatabase();
		StartTest.locate(HERE.latitude, HERE.longitude);
		main = StartTest.start();
		// Waits for the start-up sync before the tab click, so the offices are present when the
		// tab first loads.
		StartTest.synced(0);
		main.findViewById(R.id.thirdFrag).performClick();
		// Waits for resumed, not only attached, because the sub-tabs are read right after.
		Backend.idleUntil(() -> main.getCurrentFragment() instanceof OfficesBaseFragment && main.getCurrentFragment().isResumed(), 5000);
	}

	private Fragment tab() {
		// The sub-tab (nearby, cities or map) is the child fragment in offices_container, not the
		// top fragment itself.
		return main.getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.offices_container);
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each adapter item is a map of office fields; only "name" is read.
			names.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("name").toString());
		}
		return names;
	}

	private static ListView loaded(Fragment fragment, int rows) {
		ListView list = ((ViewOfficesByDistanceFragment) fragment).getListView();
		// The wait needs exactly the given count, so a list that is still filling or has too many
		// rows fails after 5000.
		Backend.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows, 5000);
		return list;
	}

	@Test
	public void nearbyListIsSortedByDistanceAndSearchNarrowsIt() {
		// Two offices, nearest first: HERE lies a few steps from Тверская and about 8 km from
		// Профсоюзная.
		ListView nearby = loaded(tab(), 2);
		assertEquals(Arrays.asList("Тверская", "Профсоюзная"), names(nearby));
		assertEquals("м Пушкинская, ул. Тверская, д. 7", StartTest.text(nearby.getAdapter().getView(0, null, nearby), R.id.text1));

		MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
		// The search view exists only once the action is expanded.
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("академ", true);
		// Submitting replaces the top fragment with the search-results fragment, which is then
		// read instead of tab().
		Backend.idleUntil(() -> main.getCurrentFragment() instanceof ViewOfficesByDistanceSearchResulsFragment
				&& main.getCurrentFragment().getView() != null, 5000);
		// "академ" leaves one office even though neither name contains it, so the search also
		// matches other office fields.
		ListView found = loaded(main.getCurrentFragment(), 1);
		assertEquals(Arrays.asList("Профсоюзная"), names(found));

		// A click on a row starts the office screen for that row.
		found.performItemClick(null, 0, 0);
		Intent office = shadowOf(main).getNextStartedActivity();
		assertEquals(OfficeActivity.class.getName(), office.getComponent().getClassName());
		assertEquals("Профсоюзная", office.getStringExtra("name"));
	}

	@Test
	public void officeScreenShowsHoursPerServiceAndOffersRouteAndCall() {
		ListView nearby = loaded(tab(), 2);
		nearby.performItemClick(null, 0, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		// The route must match this geo URI exactly: the office's coordinates, a query with the
		// same point and zoom 17.
		String geo = "geo:55.759,37.6135?q=55.759,37.6135&z=17";
		ResolveInfo maps = new ResolveInfo();
		maps.activityInfo = new ActivityInfo();
		maps.activityInfo.packageName = "com.google.android.apps.maps";
		maps.activityInfo.name = "Maps";
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// Registering a maps app for that URI lets the route button resolve its intent; a
		// different URI would find no handler.
		shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(geo)), maps);
		// Telephony and CALL_PHONE are set before the office screen is built, so picking a phone
		// dials directly.
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		OfficeActivity office = Robolectric.buildActivity(OfficeActivity.class, open).setup().get();

		ExpandableListView hours = (ExpandableListView) office.findViewById(R.id.expandableListView);
		// The hours adapter is set later than creation, so the test waits for it.
		Backend.idleUntil(() -> hours.getExpandableListAdapter() != null, 5000);
		ExpandableListAdapter byService = hours.getExpandableListAdapter();
		// Two service groups, each with its own hours per child row.
		assertEquals(2, byService.getGroupCount());
		assertEquals("Взятие анализов", StartTest.text(byService.getGroupView(0, false, null, hours), android.R.id.text1));
		// Child 0 of the first group is a working day, child 6 a day off; the second group works
		// on that same row 6.
		assertEquals("07:30-19:00", StartTest.text(byService.getChildView(0, 0, false, null, hours), R.id.textView2));
		assertEquals("выходной", StartTest.text(byService.getChildView(0, 6, false, null, hours), R.id.textView2));
		assertEquals("09:00-16:00", StartTest.text(byService.getChildView(1, 6, false, null, hours), R.id.textView2));

		// The route opens the geo URI registered above.
		office.findViewById(R.id.btnRoute).performClick();
		assertEquals(geo, shadowOf(office).getNextStartedActivity().getDataString());

		office.findViewById(R.id.txtPhones).performClick();
		Backend.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null, 3000);
		PopupWindow phones = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView numbers = (ListView) phones.getContentView().findViewById(R.id.listView);
		// The first number in the popup is dialled.
		numbers.performItemClick(null, 0, 0);
		Intent call = shadowOf(office).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+74950000001", call.getDataString());

		// An office without coordinates offers no route.
		open.putExtra("latitude", 0d).putExtra("longitude", 0d);
		// The same intent is reused with both coordinates set to 0, which the screen treats as no
		// place.
		OfficeActivity noPlace = Robolectric.buildActivity(OfficeActivity.class, open).setup().get();
		noPlace.findViewById(R.id.btnRoute).performClick();
		assertEquals(noPlace.getString(R.string.cannot_make_route_without_office_coordinates), ShadowToast.getTextOfLatestToast());
		// No activity starts; only the toast is shown.
		assertNull(shadowOf(noPlace).getNextStartedActivity());
	}

	@Test
	public void cityListOfACountryWithoutCitiesIsEmpty() {
		// The country is changed after start-up and before the cities tab opens, so the list reads
		// the new country.
		new Settings(main).setCountry(Country.BY.getUniversalName());
		main.getCurrentFragment().getView().findViewById(R.id.offices_cities_tab).performClick();
		Backend.idleUntil(() -> tab() instanceof ViewOfficesAsListFragment && tab().getView() != null
				&& ((ViewOfficesAsListFragment) tab()).getListView().getAdapter() != null, 5000);
		// The adapter exists but has no rows for a country without cities.
		assertEquals(0, ((ViewOfficesAsListFragment) tab()).getListView().getAdapter().getCount());
	}

	@Test
	public void mapMarkersOpenTheirOffice() {
		main.getCurrentFragment().getView().findViewById(R.id.offices_map_tab).performClick();
		Backend.idleUntil(() -> tab() instanceof ViewOfficesInMapFragment
				&& tab().getChildFragmentManager().findFragmentById(R.id.map_fr) != null, 5000);
		SupportMapFragment mapFragment = (SupportMapFragment) tab().getChildFragmentManager().findFragmentById(R.id.map_fr);
		// A one-element array lets the lambda below store the map it receives.
		GoogleMap[] map = {null};
		// getMapAsync delivers the map through the callback, so the test waits until the array
		// slot is filled.
		mapFragment.getMapAsync(m -> map[0] = m);
		Backend.idleUntil(() -> map[0] != null, 3000);
		ViewGroup surface = (ViewGroup) mapFragment.getView();
		// The markers come in through the clustering renderer; a tap on the office's place opens its
		// info window once its marker is there.
		Backend.idleUntil(() -> {
			// The office's coordinates are projected to screen pixels on every try, since the
			// camera can still move.
			Point tverskaya = map[0].getProjection().toScreenLocation(new LatLng(55.759, 37.6135));
			// The tap goes 4 px above the projected point, onto the marker drawn above its
			// position. It repeats until the markers from the clustering renderer are there and an
			// info window is added as a child of the surface.
			tap(surface, tverskaya.x, tverskaya.y - 4);
			return surface.getChildCount() > 0;
		}, 8000);
		// The info window is the first child the map surface gains; its first child view shows the
		// address.
		View window = surface.getChildAt(0);
		assertEquals("ул. Тверская, д. 7", ((TextView) ((ViewGroup) window).getChildAt(0)).getText().toString());
		// A tap at the centre of the info window opens that office.
		tap(surface, (window.getLeft() + window.getRight()) / 2, (window.getTop() + window.getBottom()) / 2);
		Intent office = shadowOf(main).getNextStartedActivity();
		assertEquals(OfficeActivity.class.getName(), office.getComponent().getClassName());
		assertEquals("Тверская", office.getStringExtra("name"));
	}

	private static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A DOWN and then an UP 50 ms later at the same point make a tap on the given view.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
