/*
 * A runnable start of the app that saves a picture of each screen. It grants location and places
 * the device in Moscow first, so the start-up sync has a city. It then passes the agreement, puts
 * off the new-app dialog, and waits for the sync's stored timestamp. After that it clicks through
 * the other tabs and opens the drawer, and save lets each screen settle before writing its PNG.
 */
package ru.galleza.application;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import ru.galleza.application.app.activities.AgreementActivity;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.utils.Settings;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: the stubs/ server, then the launcher activity under Robolectric (the app's
 * host here), saving a PNG of each screen it shows under target/screens/: the agreement, then
 * MainActivity (with its start-up sync for a location in Moscow) on each bottom tab, then its
 * drawer. Run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * A relative path, so the pictures land under the working directory of the test run.
	 */
	private static final File SCREENS = new File("target/screens");

	static {
		Backend.server();
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Location must be granted and a fix simulated before MainActivity starts, so that its
		// start-up sync sees the position.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location moscow = new Location(LocationManager.GPS_PROVIDER);
		moscow.setLatitude(55.751);
		moscow.setLongitude(37.618);
		moscow.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(moscow);

		AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class).setup().get();
		save(agreement, "1-agreement");
		((Button) agreement.findViewById(R.id.agree)).performClick();
		Intent next = shadowOf(agreement).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		DialogFragment newApp = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("NewAppDialogFragment");
		((AlertDialog) newApp.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Settings settings = new Settings(main);
		// Waits up to 15000 ms for the sync to store cities_last_update; 0 means it has not
		// finished yet.
		Backend.idleUntil(() -> settings.getLong("cities_last_update") > 0, 15000);
		save(main, "2-results");
		// The two arrays are parallel: tabs[i] is clicked and saved as names[i], so thirdFrag
		// becomes 4-offices.
		int[] tabs = {R.id.secondFrag, R.id.thirdFrag, R.id.fourFrag};
		String[] names = {"3-tests", "4-offices", "5-services"};
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			save(main, names[i]);
		}
		main.findViewById(R.id.action_sidemenu).performClick();
		// The drawer slides on draw passes (computeScroll), which only a real screen makes.
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawerLayout);
		View window = main.getWindow().getDecorView();
		// The bitmap is the size of the decor view, and each pass of the wait below draws into it
		// to move the drawer on.
		Canvas frame = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
		Backend.idleUntil(() -> {
			window.draw(frame);
			return drawer.isDrawerOpen(Gravity.RIGHT);
		}, 3000);
		save(main, "6-drawer");
	}

	/** Lets the screen settle (its lists load off the main thread), then saves it. */
	private static void save(Activity activity, String name) throws Exception {
		// One second of real time to settle, with 2000 ms as the outer limit.
		long end = System.currentTimeMillis() + 1000;
		Backend.idleUntil(() -> System.currentTimeMillis() > end, 2000);
		// Prints whatever screenshot returns for the saved file, so the run's output shows where
		// each picture went.
		System.out.println("screen: " + Backend.screenshot(activity, new File(SCREENS, name + ".png")));
	}
}
