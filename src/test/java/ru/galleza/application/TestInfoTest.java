/*
 * Drives the test-detail screen, TestinfoActivity, under Robolectric against the backend that
 * Backend.server() starts. Tests reach the screen through the catalogue helpers of
 * TestsCatalogTest or open it directly by test id. They then wait for the pager's pages, read each
 * page's HTML from its WebView shadow, and check the tab titles, the header fields and where the
 * add button's dialog leads. open needs a MainActivity already brought up by
 * TestsCatalogTest.startIn, because it uses that activity for the intent and for the running-task
 * list that back navigation reads.
 */
package ru.galleza.application;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import ru.galleza.application.app.activities.TestinfoActivity;
import ru.galleza.application.app.activities.tabbed.AppSection;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.app.fragments.OfficesBaseFragment;
import ru.galleza.application.app.fragments.ViewTestinfoListFragment;
import ru.galleza.application.app.fragments.ViewTestsAndPricesByParentFragment;
import ru.galleza.application.app.fragments.ViewTestsAndPricesInGroupsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test's screen (description, preparation, composition, price) and its add button. */
@RunWith(RobolectricTestRunner.class)
public class TestInfoTest {

	@BeforeClass
	public static void server() {
		Backend.server();
	}

	/**
	 * setup runs the activity through create, start and resume. The method then idles until the
	 * pager's first page exists and has a view, waiting up to 5000 ms, and only after that
	 * replaces the running tasks reported by main's ActivityManager.
	 */
	static TestinfoActivity open(MainActivity main, int testId) {
		TestinfoActivity info = Robolectric.buildActivity(TestinfoActivity.class,
				new Intent(main, TestinfoActivity.class).putExtra("test_id", testId)).setup().get();
		Backend.idleUntil(() -> page(info, 0) != null && page(info, 0).getView() != null, 5000);
		// the task list a device gives, which BaseActivity.onBackPressed reads
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// Two activities with this screen on top describe it as opened over MainActivity, not as
		// the task's only activity.
		task.numActivities = 2;
		task.topActivity = new ComponentName(main, TestinfoActivity.class);
		shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		return info;
	}

	static Fragment page(TestinfoActivity info, int position) {
		// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<item id>", and the
		// item id defaults to the position. A page that the pager has not created yet gives null
		// here.
		return info.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
	}

	static String text(Fragment page) {
		// Returns the HTML that was last passed to the page's WebView through loadDataWithBaseURL,
		// as recorded by the shadow, so nothing has to render. It throws if the page has no view
		// yet.
		return shadowOf((WebView) page.getView().findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
	}

	/** Taps the add button; returns the message of the dialog it shows, after tapping its action. */
	static String add(TestinfoActivity info) {
		Fragment page = page(info, 0);
		page.getView().findViewById(R.id.bucket_btn).performClick();
		// DialogFragment.show commits its transaction asynchronously, so the dialog is only found
		// after the main looper has run.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) page.getChildFragmentManager().findFragmentByTag("ChooseOfficeDialog");
		assertNotNull(dialog);
		// The message is read before the action is clicked, and the looper is idled again so
		// whatever that action starts has run by the time this returns.
		String message = ((TextView) dialog.getDialog().findViewById(R.id.info_text)).getText().toString();
		dialog.getDialog().findViewById(R.id.textView21).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	@Test
	public void aTestTappedInTheListShowsDescriptionPreparationAndPrice() {
		// The path is tests tab, then the group, then the row. The row text is the name and the
		// price as rows() joins them, and the tap must have asked to start TestinfoActivity with
		// test_id 101.
		MainActivity main = TestsCatalogTest.startIn("Москва", 2);
		main.findViewById(R.id.secondFrag).performClick();
		TestsCatalogTest.tap(main, "Гематология", ViewTestsAndPricesInGroupsFragment.class);
		TestsCatalogTest.tap(main, "Общий анализ крови с лейкоцитарной формулой 650 руб.", ViewTestsAndPricesByParentFragment.class);
		Intent intent = TestsCatalogTest.started(main, TestinfoActivity.class);
		assertEquals(101, intent.getIntExtra("test_id", 0));

		// Robolectric records a started activity but does not launch it, so the test builds the
		// screen itself with the same id.
		TestinfoActivity info = open(main, 101);
		ViewPager pager = info.findViewById(R.id.viewPager);
		assertEquals("Описание", pager.getAdapter().getPageTitle(0));
		assertEquals("Подготовка", pager.getAdapter().getPageTitle(1));
		assertTrue(text(page(info, 0)).contains("Основной скрининговый анализ крови."));
		// Page 1 can be created after page 0, so it is waited for on its own before its text is
		// read.
		Backend.idleUntil(() -> page(info, 1) != null && page(info, 1).getView() != null, 5000);
		assertTrue(text(page(info, 1)).contains("Натощак, утром."));
		header(page(info, 0), "Общий анализ крови с лейкоцитарной формулой", "1.1", "650 руб.");
	}

	@Test
	public void aProfilesCompositionListsTheTestsItIsMadeOf() {
		MainActivity main = TestsCatalogTest.startIn("Москва", 2);
		TestinfoActivity info = open(main, 501);
		// For id 501 the first tab is the composition, drawn by ViewTestinfoListFragment as HTML
		// in which each contained test is one <li>, in the order the assertions check.
		assertEquals("Состав", ((ViewPager) info.findViewById(R.id.viewPager)).getAdapter().getPageTitle(0));
		assertTrue(page(info, 0) instanceof ViewTestinfoListFragment);
		String composition = text(page(info, 0));
		assertTrue(composition, composition.contains("<li>Общий анализ крови с лейкоцитарной формулой</li>"));
		assertTrue(composition, composition.contains("<li>Глюкоза</li><li>Холестерин общий</li>"));
		header(page(info, 0), "Профиль «Чекап базовый»", "P1", "1100 руб.");
	}

	@Test
	public void addingSignedOutAsksToSignInAndOpensTheSignIn() {
		MainActivity main = TestsCatalogTest.startIn("Москва", 2);
		main.findViewById(R.id.secondFrag).performClick();
		// Waiting for the Tests section first means the later wait for Inzs can only be met by
		// what the dialog's action does.
		Backend.idleUntil(() -> main.getTabsStackManager().getCurrentSection() == AppSection.Tests, 2000);
		TestinfoActivity info = open(main, 201);
		// Signed out, the dialog shows auth_text_dialog, and its action finishes the screen and
		// moves main to the Inzs section.
		assertEquals(main.getString(R.string.auth_text_dialog), add(info));
		assertTrue(info.isFinishing());
		Backend.idleUntil(() -> main.getTabsStackManager().getCurrentSection() == AppSection.Inzs, 3000);
		// the test waits by its price code until the sign-in and the office choice
		assertEquals(Collections.singletonList("2.1"), GallezaApp.getPreorderServiceLocal().getTempProductIds());
	}

	@Test
	public void addingWithoutAFavouriteOfficeAsksToChooseOne() {
		MainActivity main = TestsCatalogTest.startIn("Москва", 2);
		// Signed in, with no favourite office, the dialog shows choose_office_text, and its action
		// ends on the ChooseOffices section with an OfficesBaseFragment in simple_fragment.
		TestsCatalogTest.signIn(main);
		TestinfoActivity info = open(main, 501);
		assertEquals(main.getString(R.string.choose_office_text), add(info));
		assertTrue(info.isFinishing());
		Backend.idleUntil(() -> main.getTabsStackManager().getCurrentSection() == AppSection.ChooseOffices
				&& main.getSupportFragmentManager().findFragmentById(R.id.simple_fragment) instanceof OfficesBaseFragment, 3000);
	}

	/** The title, price code and price every tab of the screen shows. */
	private static void header(Fragment page, String title, String code, String price) {
		// Each lookup is made in the given page's own view, so every tab is checked against the
		// same title, code and price.
		assertEquals(title, ((TextView) page.getView().findViewById(R.id.title)).getText().toString());
		assertEquals(code, ((TextView) page.getView().findViewById(R.id.price_code_label)).getText().toString());
		assertEquals(price, ((TextView) page.getView().findViewById(R.id.price_label)).getText().toString());
	}
}
