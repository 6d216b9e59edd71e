/*
 * Checks that QRCodeFragment draws the selected patient's full name and birth date as a QR code
 * and sets the window to full brightness. A minimal BaseActivity subclass hosts the fragment after
 * sign-in has stored the profile. qrText decodes the shown bitmap back with ZXing, so the test
 * compares plain text. Picking the second entry in the patient spinner must redraw the code for
 * that patient.
 */
package ru.galleza.application;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import ru.galleza.application.app.activities.BaseActivity;
import ru.galleza.application.app.fragments.QRCodeFragment;

import static org.junit.Assert.assertEquals;

/**
 * Nothing in the app opens QRCodeFragment, so it runs here in a plain screen of the app's
 * base class, over the profile that signing in stores.
 */
@RunWith(RobolectricTestRunner.class)
public class QRCodeFragmentTest {

	/**
	 * Has no layout of its own (0) and ignores network changes; the fragment is added to
	 * R.id.root_content, which the base activity's own layout has to provide.
	 */
	public static class Host extends BaseActivity {
		@Override
		protected int provideScreenLayout() {
			return 0;
		}

		@Override
		public void onNetworkStateChange(boolean isConnected) {
		}
	}

	@BeforeClass
	public static void server() {
		Backend.server();
	}

	/**
	 * Copies the ImageView's bitmap into ARGB pixels and decodes it; it throws when no QR code is
	 * found, so callers that poll a changing image must catch that.
	 */
	static String qrText(ImageView image) throws Exception {
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		// The UTF-8 hint is needed for the Cyrillic text to decode to the same string.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
				Collections.singletonMap(DecodeHintType.CHARACTER_SET, "UTF-8")).getText();
	}

	@Test
	public void showsQrOfPatientNameAndBirthDate() throws Exception {
		Backend.fresh();
		ProfileTest.signIn("ivanov@example.com", "Passw0rd!");
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(R.id.root_content, QRCodeFragment.newInstance()).commitNow();
		ImageView image = host.findViewById(R.id.qr_code);
		TextView birthDate = host.findViewById(R.id.birth_date);
		// The image is filled in asynchronously, so the test waits for a bitmap before decoding.
		Backend.idleUntil(() -> image.getDrawable() != null && ((BitmapDrawable) image.getDrawable()).getBitmap() != null, 5000);
		assertEquals("Иванов Иван Петрович " + birthDate.getText(), qrText(image));
		// 1.0f is full brightness in the window attributes, the value the fragment sets while
		// shown.
		assertEquals(1.0f, host.getWindow().getAttributes().screenBrightness, 0);

		Spinner patients = host.findViewById(R.id.name_spinner);
		patients.setSelection(1);
		// While the image changes, decoding can fail or still return the old patient, so the poll
		// counts failures as not yet and waits for the new name prefix.
		Backend.idleUntil(() -> {
			try {
				return qrText(image).startsWith("Иванова Мария Сергеевна ");
			} catch (Exception e) {
				return false;
			}
		}, 5000);
		assertEquals("Иванова Мария Сергеевна " + birthDate.getText(), qrText(image));
	}
}
