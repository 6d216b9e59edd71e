package ru.galleza.application;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import ru.galleza.application.app.activities.AgreementActivity;
import ru.galleza.application.app.activities.tabbed.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: the stubs/ server, then the launcher activity under Robolectric (the app's
 * host here), saving a PNG of each screen it shows under target/screens/. Run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	static {
		Backend.server();
	}

	private static final File SCREENS = new File("target/screens");

	@Test
	public void start() throws Exception {
		AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class).setup().get();
		System.out.println("screen: " + Backend.screenshot(agreement, new File(SCREENS, "1-agreement.png")));
		((Button) agreement.findViewById(R.id.agree)).performClick();
		Intent next = shadowOf(agreement).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		Backend.idleUntil(() -> true, 1000);
		System.out.println("screen: " + Backend.screenshot(main, new File(SCREENS, "2-main.png")));
	}
}
