/*
 * Covers choosing a favourite office through the office chooser, using TestsCatalogTest and
 * TestInfoTest helpers for start-up, sign-in and navigation. choose waits for the chooser's list,
 * clicks the named row, and builds the OfficeActivity that the click started. It presses choose
 * there and hands the result back to MainActivity by hand, because Robolectric neither runs a
 * started activity nor returns its result. Each test then checks UserDataManager, the drawer, the
 * catalogue or the preorder service.
 */
package ru.galleza.application;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

import ru.galleza.application.app.activities.OfficeActivity;
import ru.galleza.application.app.activities.TestinfoActivity;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.app.fragments.OfficesBaseFragment;
import ru.galleza.application.app.fragments.ViewTestsAndPricesByParentFragment;
import ru.galleza.application.app.fragments.ViewTestsAndPricesInGroupsFragment;
import ru.galleza.application.app.listitem.ListThreeItems;
import ru.galleza.application.services.UserDataManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Choosing or changing the favourite office (drawer "change office", office list, "choose"). */
@RunWith(RobolectricTestRunner.class)
public class FavouriteOfficeTest {

	@BeforeClass
	public static void server() {
		// Runs once for the class, so both tests share one server.
		Backend.server();
	}

	/** On the office chooser: taps the office in the list, then "choose" on its screen. */
	private static void choose(MainActivity main, String office) {
		// The chooser's list loads only after the location request is answered.
		Backend.answerPermissions(main, false); // the list asks for location again and loads on the answer
		Backend.idleUntil(() -> officesList(main) != null && officesList(main).getAdapter() != null
				&& officesList(main).getAdapter().getCount() > 0, 5000);
		ListView list = officesList(main);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Adapter items are maps keyed by name; every row with the matching name is clicked.
			if (office.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("name"))) {
				shadowOf(list).performItemClick(i);
			}
		}
		Intent intent = TestsCatalogTest.started(main, OfficeActivity.class);
		OfficeActivity screen = Robolectric.buildActivity(OfficeActivity.class, intent).setup().get();
		screen.findViewById(R.id.choose_button).performClick();
		// The screen finishes once choose is handled, and its result code must be RESULT_OK.
		Backend.idleUntil(screen::isFinishing, 5000);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// receiveResult delivers the result to MainActivity; idling the main looper then runs the
		// work it posts.
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView officesList(MainActivity main) {
		Fragment base = main.getSupportFragmentManager().findFragmentById(R.id.simple_fragment);
		// The list is nested: an OfficesBaseFragment in simple_fragment holds the list fragment in
		// its child manager under offices_container.
		Fragment list = base instanceof OfficesBaseFragment ? base.getChildFragmentManager().findFragmentById(R.id.offices_container) : null;
		return list == null || list.getView() == null ? null : (ListView) list.getView().findViewById(android.R.id.list);
	}

	@Test
	public void theDrawersChangeOfficeSavesTheChosenOfficeAndShowsIt() {
		MainActivity main = TestsCatalogTest.startIn("Москва", 2);
		TestsCatalogTest.signIn(main);
		UserDataManager user = GallezaApp.getUserDataManager();
		assertNull(user.getFavouriteOfficeGuid());
		shadowOf(main).clickMenuItem(R.id.action_sidemenu);
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.changeOfficeSection).performClick();
		choose(main, "Тверская");
		assertEquals("9A1B2C3D-0001-4E5F-8A9B-000000000001", user.getFavouriteOfficeGuid());
		assertEquals("Тверская", user.getFavouriteOfficeName());
		// The drawer is opened again so the office name is read after the change.
		shadowOf(main).clickMenuItem(R.id.action_sidemenu);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Тверская", ((TextView) main.findViewById(R.id.changeOfficeName)).getText().toString());

		// the tests tab opens, its tests now carrying the office's catalogue products
		TestsCatalogTest.tap(main, "Гематология", ViewTestsAndPricesInGroupsFragment.class);
		TestsCatalogTest.rows(main, ViewTestsAndPricesByParentFragment.class);
		ListView tests = TestsCatalogTest.list(main);
		for (int i = 0; i < tests.getAdapter().getCount(); i++) {
			if (tests.getAdapter().getItem(i) instanceof ListThreeItems) {
				ListThreeItems test = (ListThreeItems) tests.getAdapter().getItem(i);
				// Test 1.1 must carry prod-101 and any other test prod-102; the test's first field
				// serves as the failure message.
				assertEquals(test.getField(0), "1.1".equals(test.getField(0)) ? "prod-101" : "prod-102", test.getGuid());
			}
		}
	}

	@Test
	public void aTestWaitingForAnOfficeBecomesThatOfficesProduct() {
		MainActivity main = TestsCatalogTest.startIn("Москва", 2);
		TestsCatalogTest.signIn(main);
		// The test is added before any office is chosen, and only after choosing Профсоюзная does
		// the preorder service hold its product prod-501.
		TestinfoActivity info = TestInfoTest.open(main, 501);
		TestInfoTest.add(info);
		choose(main, "Профсоюзная");
		assertEquals("Профсоюзная", GallezaApp.getUserDataManager().getFavouriteOfficeName());
		assertEquals(Collections.singletonList("prod-501"), GallezaApp.getPreorderServiceLocal().getTempProduct());
	}
}
