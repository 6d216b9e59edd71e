/*
 * Tests sign-in by order number on the results tab. submit builds a MainActivity, switches to the
 * order-number tab, fills the number and surname with a fixed birth date, taps login and returns
 * without waiting. Each test then waits on ResultsTest helpers for the result screen, on an
 * ApiErrorEvent from the bus, or reads the form back.
 */
package ru.galleza.application;

import android.content.Intent;
import android.widget.EditText;

import com.squareup.otto.Subscribe;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.app.fragments.AuthorizationBaseFragment;
import ru.galleza.application.app.fragments.ViewResultFragment;
import ru.galleza.application.services.http.error_events.ApiErrorEvent;
import ru.galleza.application.utils.InzLoginData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in by order number, surname and birth date on the results tab's second page. */
@RunWith(RobolectricTestRunner.class)
public class InzSignInTest {

	@BeforeClass
	public static void server() {
		Backend.server();
	}

	private static MainActivity submit(String inz, String surname) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The tab view exists only once the activity's layout is in place, so the click waits for
		// it.
		Backend.idleUntil(() -> main.findViewById(R.id.auth_by_inz_tab) != null, 5000);
		main.findViewById(R.id.auth_by_inz_tab).performClick();
		// The form fields appear only after the tab switch.
		Backend.idleUntil(() -> main.findViewById(R.id.txtINZ) != null, 5000);
		((EditText) main.findViewById(R.id.txtINZ)).setText(inz);
		((EditText) main.findViewById(R.id.txtSurname)).setText(surname);
		((EditText) main.findViewById(R.id.txtDay)).setText("10");
		((EditText) main.findViewById(R.id.txtMonth)).setText("05");
		((EditText) main.findViewById(R.id.txtYear)).setText("1980");
		main.findViewById(R.id.buttonLogin).performClick();
		// Returns right after the tap; callers wait for whatever the response produces.
		return main;
	}

	@Test
	public void orderNumberSurnameAndBirthDateShowThatResult() {
		MainActivity main = submit("100200301", "Иванов");
		// Waits for both the result fragment on top and its rows.
		Backend.idleUntil(() -> ResultsTest.top(main) instanceof ViewResultFragment && ResultsTest.rows(main) != null, 10000);
		assertEquals("ИНЗ 100200301", main.getTitle().toString());
		assertEquals("Иванов Иван", ResultsTest.text(main.getWindow().getDecorView(), R.id.txtFIO));
		assertEquals("Лейкоциты", ResultsTest.text(ResultsTest.rows(main).getChildAt(1), R.id.list_content1));
	}

	@Test
	public void storedFormWithoutAMonthOpensAgain() {
		// The stored form has an empty month, yet the order number is restored into the field when
		// the tab opens.
		InzLoginData.storeInzLoginData(new InzLoginData("100200301", "10", "", "", "Иванов"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Backend.idleUntil(() -> main.findViewById(R.id.auth_by_inz_tab) != null, 5000);
		main.findViewById(R.id.auth_by_inz_tab).performClick();
		Backend.idleUntil(() -> main.findViewById(R.id.txtINZ) != null, 5000);
		assertEquals("100200301", ((EditText) main.findViewById(R.id.txtINZ)).getText().toString());
	}

	@Test
	public void pdfOfTheSessionResultDownloadsAndOpens() throws Exception {
		ResultsTest.freshFileProvider();
		MainActivity main = submit("100200301", "Иванов");
		Backend.idleUntil(() -> ResultsTest.rows(main) != null, 10000);
		// Storage permission is granted before the PDF button is tapped.
		shadowOf(main.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		// Clears earlier started intents so that nextStarted returns the one from the PDF tap.
		ResultsTest.dropStarted(main);
		main.findViewById(R.id.imageButtonShowPDF).performClick();
		assertEquals(Intent.ACTION_VIEW, ResultsTest.nextStarted(main).getAction());
		// The file name is built from the order number and the patient's surname and first name.
		File pdf = new File(main.getFilesDir(), "inzs/analysis_100200301_Иванов_Иван.pdf");
		// ISO-8859-1 maps each byte to one character, so the check reads the file's first four
		// bytes as %PDF.
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
	}

	@Test
	public void wrongSurnameGivesTheServersError() {
		ApiErrorEvent[] error = new ApiErrorEvent[1];
		// The subscriber is registered before submit so the error is not missed; the array lets
		// the anonymous class store the event.
		GallezaApp.getEventBus().register(new Object() {
			@Subscribe
			public void on(ApiErrorEvent event) {
				error[0] = event;
			}
		});
		MainActivity main = submit("100200301", "Петров");
		Backend.idleUntil(() -> error[0] != null, 10000);
		// The parent event's request code identifies the login request that failed.
		assertEquals(1208, error[0].getParentEvent().getRequestCode());
		assertEquals("resultnotfound", error[0].getErrors().get(0).getMessage());
		String expected = main.getString(R.string.could_not_get_analysis_result) + main.getString(R.string.wrong_inz_birthdate_surname);
		// The toast joins two strings; the screen stays on the auth form with no session id and
		// the login button enabled again.
		assertEquals(expected, ShadowToast.getTextOfLatestToast());
		assertTrue(ResultsTest.top(main) instanceof AuthorizationBaseFragment);
		assertNull(GallezaApp.getUserDataManager().getSessionId());
		assertTrue(main.findViewById(R.id.buttonLogin).isEnabled());
	}
}
