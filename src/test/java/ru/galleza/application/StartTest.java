/*
 * Tests for the app's start, through the launcher AgreementActivity to MainActivity's tabs and
 * drawer, plus static helpers for the other start-dependent tests. newDatabase clears
 * DatabaseHelper's static instance before every test. launch and start take the app through the
 * agreement and the new-app notice, locate grants permission and fixes the position, and synced
 * waits on the cities_last_update timestamp and then a short real-time pause. openDrawer draws
 * frames until the drawer is open, and column and text read the database and views for assertions.
 */
package ru.galleza.application;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.galleza.application.app.activities.AgreementActivity;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.app.fragments.AuthorizationBaseFragment;
import ru.galleza.application.app.fragments.OfficesBaseFragment;
import ru.galleza.application.app.fragments.ServicesFragment;
import ru.galleza.application.app.fragments.ViewTestsAndPricesBaseFragment;
import ru.galleza.application.data.DatabaseHelper;
import ru.galleza.application.utils.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the launcher AgreementActivity, then MainActivity with its bottom tabs and its
 * drawer. The static helpers drive the start for the other reference-data and office tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	static {
		Backend.server();
	}

	/** DatabaseHelper keeps one helper per process; each test has a new Application and database. */
	@Before
	public void newDatabase() throws Exception {
		// Field.set with a null target writes the static field, so the next
		// DatabaseHelper.getInstance() has to build a new helper on the current Application.
		Field helper = DatabaseHelper.class.getDeclaredField("sInstance");
		helper.setAccessible(true);
		helper.set(null, null);
	}

	/** The manifest's launcher, started. */
	static AgreementActivity launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails if the manifest's launcher is anything other than AgreementActivity; the activity
		// is built from that launcher intent.
		assertEquals(AgreementActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(AgreementActivity.class, launcher).setup().get();
	}

	/** Agreement, agree, MainActivity, its new-app notice put off ("later"). */
	static MainActivity start() {
		AgreementActivity agreement = launch();
		agreement.findViewById(R.id.agree).performClick();
		// Built from the intent that agree started, so MainActivity gets the same extras the
		// agreement sent.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(agreement).getNextStartedActivity()).setup().get();
		DialogFragment notice = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("NewAppDialogFragment");
		((AlertDialog) notice.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		return main;
	}

	/**
	 * Waits until a sync started after the given time has stored its tables, then for the switch to
	 * the results tab that the start-up sync schedules 200 ms (real time) after it began.
	 */
	static void synced(long after) {
		Settings settings = new Settings(RuntimeEnvironment.getApplication());
		// The stored time must be newer than after: 0 accepts any finished sync, while a time
		// taken before a resync waits for the newer one.
		Backend.idleUntil(() -> settings.getLong("cities_last_update") > after, 15000);
		// 300 ms of real time outlasts the 200 ms delay before the switch to the results tab.
		long settled = System.currentTimeMillis() + 300;
		Backend.idleUntil(() -> System.currentTimeMillis() > settled, 1000);
	}

	/** Location permission granted and the device at the given place. */
	static void locate(double latitude, double longitude) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** Taps the drawer button; the drawer slides on draw passes, which only a real screen makes. */
	static void openDrawer(MainActivity main) {
		main.findViewById(R.id.action_sidemenu).performClick();
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawerLayout);
		View window = main.getWindow().getDecorView();
		// A bitmap the size of the decor view; drawing into it on each pass gives the drawer the
		// draw passes it slides on.
		Canvas frame = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
		Backend.idleUntil(() -> {
			window.draw(frame);
			return drawer.isDrawerOpen(Gravity.RIGHT);
		}, 3000);
	}

	/** One column of a query on the app's database. */
	static List<String> column(String sql, String name) {
		List<String> values = new ArrayList<>();
		Cursor c = DatabaseHelper.getInstance().getCursor(sql);
		// Reads each row's value of the named column as a string; the cursor is closed only after
		// every row is read.
		while (c.moveToNext()) {
			values.add(c.getString(c.getColumnIndex(name)));
		}
		c.close();
		return values;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void agreementShowsUntilAcceptedThenOpensMain() {
		AgreementActivity first = launch();
		// The HTML resource is rendered to plain text, which is how the TextView shows it, before
		// the two are compared.
		assertEquals(Html.fromHtml(first.getString(R.string.agreement_html)).toString(),
				text(first.getWindow().getDecorView(), R.id.agreement_text));
		// Nothing starts before agree is tapped.
		assertNull(shadowOf(first).getNextStartedActivity());

		first.findViewById(R.id.agree).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		assertTrue(first.isFinishing());

		// Acceptance is remembered, so a second launch finishes at once and goes straight to
		// MainActivity.
		AgreementActivity second = launch();
		assertTrue(second.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void disagreeAsksThenClosesWithoutAccepting() {
		AgreementActivity agreement = launch();
		agreement.findViewById(R.id.disagree).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(agreement.getString(R.string.agrement_reject_message), text(ask.getWindow().getDecorView(), android.R.id.message));
		// The negative answer only closes the question; the agreement stays open.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Backend.idleUntil(() -> !ask.isShowing(), 1000);
		assertFalse(agreement.isFinishing());

		agreement.findViewById(R.id.disagree).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Backend.idleUntil(agreement::isFinishing, 1000);
		assertNull(shadowOf(agreement).getNextStartedActivity());
		AgreementActivity again = launch();
		assertFalse(again.isFinishing());
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void eachTabOpensItsRootAndTheDrawerItsItems() {
		// Moscow is set before start, so the start-up sync fills the drawer's current city.
		locate(55.751, 37.618);
		MainActivity main = start();
		synced(0);
		// After the start-up sync, the results tab shows its sign-in root.
		assertTrue(main.getCurrentFragment() instanceof AuthorizationBaseFragment);
		assertTab(main, R.id.secondFrag, ViewTestsAndPricesBaseFragment.class);
		assertTab(main, R.id.thirdFrag, OfficesBaseFragment.class);
		assertTab(main, R.id.fourFrag, ServicesFragment.class);
		// The first tab is clicked last to check that returning to it restores its root.
		assertTab(main, R.id.firstFrag, AuthorizationBaseFragment.class);

		openDrawer(main);
		View drawer = main.findViewById(R.id.right_drawer);
		assertEquals("Россия, Москва", text(drawer, R.id.currentCityName));
		// A signed-out drawer offers login and reload and hides exit.
		assertEquals(main.getString(R.string.login_sidebutton), text(drawer, R.id.loginLogout));
		assertTrue(drawer.findViewById(R.id.loginSection).isShown());
		assertTrue(drawer.findViewById(R.id.reloadDataBaseSection).isShown());
		assertFalse(drawer.findViewById(R.id.exitSection).isShown());
	}

	private static void assertTab(MainActivity main, int button, Class<?> root) {
		main.findViewById(button).performClick();
		// Waits for the right class and for the fragment to be resumed, because the view checks
		// below need a resumed fragment.
		Backend.idleUntil(() -> root.isInstance(main.getCurrentFragment()) && main.getCurrentFragment().isResumed(), 5000);
		assertTrue(main.findViewById(button).isSelected());
		assertTrue(main.getCurrentFragment().getView().isShown());
	}
}
