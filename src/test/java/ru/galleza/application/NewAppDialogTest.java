/*
 * Walks the first launch from the agreement screen to the main screen and checks the new-app
 * prompt. The intent recorded by the agree button is fed to a freshly built MainActivity, which
 * must already hold a showing dialog fragment tagged NewAppDialogFragment; its positive button
 * must then start a view intent for the market details page of NEW_APP_PACKAGE.
 */
package ru.galleza.application;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.widget.Button;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.galleza.application.app.activities.AgreementActivity;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.app.fragments.NewAppDialogFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start offers the new app, whose button opens its store page. */
@RunWith(RobolectricTestRunner.class)
public class NewAppDialogTest {

	@BeforeClass
	public static void server() {
		// Called once for the class, before any activity is built, so the single test runs against
		// the shared backend.
		Backend.server();
	}

	@Test
	public void startOffersNewAppAndOpensItsStorePage() {
		AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class).setup().get();
		((Button) agreement.findViewById(R.id.agree)).performClick();
		// Robolectric records started activities instead of launching them; passing this recorded
		// intent to buildActivity starts the main screen exactly as the agreement asked.
		Intent next = shadowOf(agreement).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// The cast and the getDialog call fail if the prompt was not added during setup, so this
		// lookup is itself part of the check.
		AppCompatDialogFragment prompt = (AppCompatDialogFragment) main.getSupportFragmentManager().findFragmentByTag("NewAppDialogFragment");
		AlertDialog dialog = (AlertDialog) prompt.getDialog();
		assertTrue(dialog.isShowing());
		// Drops intents queued while the main screen started, so the next read returns only the
		// one started by the button.
		shadowOf(main).clearNextStartedActivities();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click may post its work to the main looper; idling runs those tasks before the
		// intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=" + NewAppDialogFragment.NEW_APP_PACKAGE), store.getData());
	}
}
