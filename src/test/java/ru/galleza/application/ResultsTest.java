/*
 * Tests the results screens against the server's account: the grouped list, one result's rows, its
 * PDF actions and the dynamics screens. signedIn builds MainActivity, refuses location, signs in
 * on the results tab and waits for the expandable list. openResult then taps a result and waits
 * until ViewResultFragment tops the tab's stack with rows drawn. Helpers that return null until a
 * view is ready are meant to be polled with Backend.idleUntil. nextStarted and dropStarted read
 * and drain the activities MainActivity started, so a test sees only the intents its own taps
 * caused.
 */
package ru.galleza.application;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import ru.galleza.application.app.activities.DynamicsListActivity;
import ru.galleza.application.app.activities.PrintDialogActivity;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.app.fragments.DynamicsChartFragment;
import ru.galleza.application.app.fragments.ShowCommentFragment;
import ru.galleza.application.app.fragments.ViewResultFragment;
import ru.galleza.application.model.api.ResultListItem;
import ru.galleza.application.model.api.profile.Patient;
import ru.galleza.application.model.api.profile.PatientResult;
import ru.galleza.application.services.http.events.respond.GetResultsEvent;
import ru.galleza.application.services.http.events.respond.AfterNeedShowDynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The results list of account 1, one result, its PDF and its dynamics. */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest {

	@BeforeClass
	public static void server() {
		// Before the first Application is made, so the app's static URLs see the server.
		Backend.server();
	}

	/**
	 * FileProvider caches its roots statically from the first test's files dir; Robolectric gives
	 * each test a new one, so the cache is dropped before a test that shares a PDF.
	 */
	static void freshFileProvider() throws Exception {
		// Reflects on the support library's private static cache; once it is cleared,
		// getUriForFile reads its roots from the current context again.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	static Fragment top(MainActivity main) {
		List<Fragment> stack = main.getTabsStackManager().getCurrentSectionStack();
		// The tab's own fragment stack, not the FragmentManager, tells which screen is on top;
		// null when the stack is empty.
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	static ExpandableListView list(MainActivity main) {
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.result_list);
		// Null until the list exists and has an adapter, so it can be polled.
		return list != null && list.getExpandableListAdapter() != null ? list : null;
	}

	/** Refuses location at the start, signs in to account 1 on the results tab's login form (no PIN) and waits for the list. */
	static MainActivity signedIn() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Backend.answerPermissions(main, false); // location, asked at the start
		Backend.idleUntil(() -> main.findViewById(R.id.login) != null, 5000);
		((CompoundButton) main.findViewById(R.id.set_pin)).setChecked(false);
		((EditText) main.findViewById(R.id.login)).setText("ivanov@example.com");
		((EditText) main.findViewById(R.id.password)).setText("Passw0rd!");
		main.findViewById(R.id.buttonLogin).performClick();
		// Longer timeout, since the sign-in and the results request both go to the server.
		Backend.idleUntil(() -> list(main) != null, 10000);
		return main;
	}

	static ViewGroup rows(MainActivity main) {
		ViewGroup rows = (ViewGroup) main.findViewById(R.id.listView);
		// Non-null only once rows are drawn.
		return rows != null && rows.getChildCount() > 0 ? rows : null;
	}

	/** Taps the result in the list and waits for its rows. */
	static MainActivity openResult(int group, int child) {
		MainActivity main = signedIn();
		ExpandableListView list = list(main);
		// The group is expanded first so the child has a flat position; getFlatListPosition turns
		// the packed position into the row index the click needs.
		list.expandGroup(group);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
		Backend.idleUntil(() -> top(main) instanceof ViewResultFragment && rows(main) != null, 10000);
		return main;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static Intent nextStarted(MainActivity main) {
		Backend.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
		return shadowOf(main).getNextStartedActivity();
	}

	static void dropStarted(MainActivity main) {
		// Each call pops one started intent; the empty loop ends once the queue is empty.
		while (shadowOf(main).getNextStartedActivity() != null) {
		}
	}

	@Test
	public void listGroupsResultsByPatientOwnFirstAndOpensOne() {
		MainActivity main = signedIn();
		ExpandableListAdapter adapter = list(main).getExpandableListAdapter();
		// Two patients with results, the account's own first; its three children run from newest
		// inz down, 100200304, 100200302, 100200301.
		assertEquals(2, adapter.getGroupCount());
		assertTrue(((Patient) adapter.getGroup(0)).isMine());
		assertEquals("Иванова Мария Сергеевна", ((Patient) adapter.getGroup(1)).getFullname());
		assertEquals(3, adapter.getChildrenCount(0));
		assertEquals("100200304", ((ResultListItem) adapter.getChild(0, 0)).getInz());
		assertEquals("100200303", ((ResultListItem) adapter.getChild(1, 0)).getInz());
		View row = adapter.getChildView(0, 0, false, null, list(main));
		assertEquals("01.09.2024", text(row, R.id.list_content1));
		// A result that is not ready shows that status in the third column.
		assertEquals(main.getString(R.string.not_ready), text(row, R.id.list_content3));

		ExpandableListView list = list(main);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 0);
		Backend.idleUntil(() -> top(main) instanceof ViewResultFragment && rows(main) != null, 10000);
		// Opening a result sets the title from its inz.
		assertEquals("ИНЗ 100200302", main.getTitle().toString());
		assertEquals("Иванов Иван", text(main.getWindow().getDecorView(), R.id.txtFIO));
		assertEquals(3, rows(main).getChildCount());
	}

	@Test
	public void ownPatientMovesFirstAndPatientsWithoutResultsAreLeftOut() {
		MainActivity main = signedIn();
		ExpandableListAdapter before = list(main).getExpandableListAdapter();
		// Three patients: one with no inzs, which must be left out, and the own one given last,
		// which must move first; posting GetResultsEvent directly skips the server.
		List<PatientResult> results = new Gson().fromJson("[{patient:{patientId:'a',fullname:'A',mine:false},inzs:[{inz:'1',status:'none'}]},"
				+ "{patient:{patientId:'c',fullname:'C',mine:false},inzs:[]},"
				+ "{patient:{patientId:'b',fullname:'B',mine:true},inzs:[{inz:'2',status:'none'}]}]", new TypeToken<List<PatientResult>>() {
		}.getType());
		GallezaApp.getEventBus().post(new GetResultsEvent(null, results));
		// The adapter is replaced, not updated, so a different instance means the new data has
		// arrived.
		Backend.idleUntil(() -> list(main).getExpandableListAdapter() != before, 5000);
		ExpandableListAdapter adapter = list(main).getExpandableListAdapter();
		assertEquals(2, adapter.getGroupCount());
		assertEquals("b", ((Patient) adapter.getGroup(0)).getPatientId());
		assertEquals("a", ((Patient) adapter.getGroup(1)).getPatientId());
	}

	@Test
	public void resultRowsShowValueRangeAndMarksAndACommentOpens() {
		MainActivity main = openResult(0, 2); // 100200301
		ViewGroup rows = rows(main);
		assertEquals(3, rows.getChildCount());
		View hgb = rows.getChildAt(0), wbc = rows.getChildAt(1);
		assertEquals("Гемоглобин", text(hgb, R.id.list_content1));
		// startsWith leaves room for any text shown after the number.
		assertTrue(text(hgb, R.id.list_content2).startsWith("152"));
		assertEquals("130-160", text(hgb, R.id.list_content3));
		// 0xFFFF0000 is opaque red: the value outside its range is red and the one inside is not,
		// and only the row with a comment shows the info icon.
		assertEquals(0xFFFF0000, ((TextView) wbc.findViewById(R.id.list_content2)).getCurrentTextColor());
		assertFalse(0xFFFF0000 == ((TextView) hgb.findViewById(R.id.list_content2)).getCurrentTextColor());
		assertEquals(View.GONE, hgb.findViewById(R.id.imgInfo).getVisibility());
		assertEquals(View.VISIBLE, wbc.findViewById(R.id.imgInfo).getVisibility());

		// A row without a comment must not open the dialog; the row with one shows its text in the
		// message view.
		hgb.performClick();
		Backend.idleUntil(() -> true, 300);
		assertNull(main.getSupportFragmentManager().findFragmentByTag(ShowCommentFragment.TAG));
		wbc.performClick();
		Backend.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag(ShowCommentFragment.TAG) != null, 5000);
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(ShowCommentFragment.TAG);
		assertEquals("Лейкоцитоз. Рекомендуется консультация терапевта.",
				((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void pdfDownloadsIntoFilesInzsAndOpensSharesAndPrints() throws Exception {
		// Has to run before any PDF URI is built in this test.
		freshFileProvider();
		MainActivity main = openResult(0, 2);
		// Drains the intents from sign-in and opening, so nextStarted below sees only the PDF
		// actions.
		dropStarted(main);

		// Storage starts ungranted: the one tap asks, and the user's grant at the prompt opens the PDF.
		main.findViewById(R.id.imageButtonShowPDF).performClick();
		assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		Backend.answerPermissions(main, true);
		Intent view = nextStarted(main);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The file is named from the inz and the patient's name under files/inzs, and its bytes
		// must start with the PDF header.
		File pdf = new File(main.getFilesDir(), "inzs/analysis_100200301_Иванов_Иван.pdf");
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
		// The viewer gets a content URI from the app's FileProvider authority rather than a file
		// path; share and print reuse that same URI.
		assertEquals(FileProvider.getUriForFile(main, "ru.galleza.application.fileprovider", pdf), view.getData());

		main.findViewById(R.id.imageButtonSendPDF).performClick();
		Intent send = nextStarted(main);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(view.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));

		main.findViewById(R.id.imageButtonPrintPDF).performClick();
		Intent print = nextStarted(main);
		assertEquals(PrintDialogActivity.class.getName(), print.getComponent().getClassName());
		assertEquals(FileProvider.getUriForFile(main, "ru.galleza.application.fileprovider", pdf), print.getData());
		// Building PrintDialogActivity checks only that it sets up with that URI without throwing.
		Robolectric.buildActivity(PrintDialogActivity.class, print).setup();
	}

	@Test
	public void dynamicsEnabledByServerListFiltersAndOpensChart() {
		MainActivity main = openResult(0, 2);
		View button = main.findViewById(R.id.imageButtonDynamics);
		// The button starts disabled and is enabled once the server's answer allows dynamics.
		Backend.idleUntil(button::isEnabled, 5000);
		dropStarted(main);
		button.performClick();
		Intent intent = nextStarted(main);
		// The intent carries the result's request id to the dynamics list.
		assertEquals("r-301", intent.getStringExtra(ViewResultFragment.REQUEST_ID));

		DynamicsListActivity dynamics = Robolectric.buildActivity(DynamicsListActivity.class, intent).setup().get();
		ListView groups = (ListView) dynamics.findViewById(R.id.expandableListView);
		// The ListView's wrapped adapter counts its two extra header or footer views too, hence
		// three items plus 2.
		Backend.idleUntil(() -> groups.getAdapter() != null && groups.getAdapter().getCount() == 3 + 2, 10000);
		SearchView search = (SearchView) dynamics.getSearchBar().getActionView();
		// Matching ignores case, as the lower-case query finds one item that starts with a
		// capital.
		search.setQuery("гл", false);
		Backend.idleUntil(() -> groups.getAdapter().getCount() == 1 + 2, 5000);
		// The first real item sits right after the header views.
		int first = groups.getHeaderViewsCount();
		assertEquals("Глюкоза", groups.getAdapter().getItem(first));

		groups.performItemClick(null, first, 0);
		Backend.idleUntil(() -> dynamics.getSupportFragmentManager().findFragmentById(R.id.simple_fragment) instanceof DynamicsChartFragment, 5000);
		assertEquals("Глюкоза", dynamics.getTitle().toString());
		ViewGroup points = (ViewGroup) dynamics.findViewById(R.id.listView);
		// Two points in the chart's list; tapping the second opens its comment.
		assertEquals(2, points.getChildCount());
		points.getChildAt(1).performClick();
		Backend.idleUntil(() -> dynamics.getSupportFragmentManager().findFragmentByTag(ShowCommentFragment.TAG) != null, 5000);
	}

	@Test
	public void expiredTokenIsRenewedAndTheResultStillOpens() {
		MainActivity main = signedIn();
		String old = GallezaApp.getUserDataManager().getToken();
		// Every token issued so far stops being valid on the server, so opening the result has to
		// get a new token and retry for the rows to load.
		Backend.server().expireTokens();
		ExpandableListView list = list(main);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 2)), 0);
		Backend.idleUntil(() -> top(main) instanceof ViewResultFragment && rows(main) != null, 10000);
		assertEquals("Лейкоциты", text(rows(main).getChildAt(1), R.id.list_content1));
		assertFalse(old.equals(GallezaApp.getUserDataManager().getToken()));
		// The dynamics request also goes through with the renewed token.
		Backend.idleUntil(main.findViewById(R.id.imageButtonDynamics)::isEnabled, 5000);
	}

	@Test
	public void dynamicsStaysDisabledWhenTheServerSaysNo() {
		AfterNeedShowDynamic[] answer = new AfterNeedShowDynamic[1];
		// Registered before openResult, so the listener catches the answer for this result.
		GallezaApp.getEventBus().register(new Object() {
			@Subscribe
			public void on(AfterNeedShowDynamic event) {
				answer[0] = event;
			}
		});
		MainActivity main = openResult(1, 0); // 100200303, the only result of its person
		Backend.idleUntil(() -> answer[0] != null, 5000);
		// The server's answer is no, and the button stays disabled.
		assertFalse(answer[0].isShowDynamic());
		assertFalse(main.findViewById(R.id.imageButtonDynamics).isEnabled());
	}
}
