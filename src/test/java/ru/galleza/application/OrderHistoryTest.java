/*
 * Exercises order history reached from MainActivity. open() calls onHistory, waits for more than
 * four rows, clicks the row whose OrderHistoryItem id matches, and waits until ViewOrderFragment
 * is on top; the single order button then changes meaning with the order's status. The tests
 * cancel, repeat and continue orders and check the state left in the local TestPreorderService.
 * Each test starts from Backend.fresh() and a main screen signed in by BasketTest, on the tall
 * h720dp screen set on the class.
 */
package ru.galleza.application;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.app.fragments.BasketFragment;
import ru.galleza.application.app.fragments.InfoDialogFragment;
import ru.galleza.application.app.fragments.OfficesBaseFragment;
import ru.galleza.application.app.fragments.ViewOrderFragment;
import ru.galleza.application.app.fragments.ViewTestsAndPricesBaseFragment;
import ru.galleza.application.model.OrderHistoryItem;
import ru.galleza.application.services.TestPreorderService;
import ru.galleza.application.utils.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static ru.galleza.application.BasketTest.idle;
import static ru.galleza.application.BasketTest.waitTop;

/** Order history of account 1: ORD-1004 draft, 1002 new (Профсоюзная), 1003 cancelled, 1001 done. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp")
public class OrderHistoryTest {

	static {
		// Runs at class load, before any @Before method, so the backend exists before the first
		// sign-in.
		Backend.server();
	}

	private MainActivity main;
	private TestPreorderService preorder;

	@Before
	public void setUp() {
		// fresh() comes before sign-in so every test sees the same server data, including orders
		// cancelled or added by an earlier test.
		Backend.fresh();
		main = BasketTest.signedIn();
		// Read after sign-in; the tests inspect this object directly for the order id, office,
		// items and patient a draft carries.
		preorder = GallezaApp.getPreorderServiceLocal();
	}

	/** Opens History from the drawer's handler and taps the order; returns the order screen. */
	private ViewOrderFragment open(String orderId) {
		main.onHistory();
		// The loop below starts at index 1, so row 0 is never matched; more than four rows leaves
		// room for all four orders.
		Backend.idleUntil(() -> main.findViewById(R.id.order_history_list_view) != null
				&& ((ListView) main.findViewById(R.id.order_history_list_view)).getCount() > 4, 8000);
		ListView list = main.findViewById(R.id.order_history_list_view);
		// If no row matches nothing is clicked and waitTop times out; if several match, each is
		// clicked.
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			if (orderId.equals(((OrderHistoryItem) list.getAdapter().getItem(i)).getOrderId())) {
				list.performItemClick(null, i, i);
			}
		}
		waitTop(main, ViewOrderFragment.class);
		return (ViewOrderFragment) main.getCurrentFragment();
	}

	private TextView button() {
		return main.findViewById(R.id.order_button);
	}

	@Test
	public void viewsCancelsRepeatsAndContinuesOrders() {
		ViewOrderFragment order = open("ORD-1002");
		assertEquals("1002", order.getOrderItem().getOrderNumber());
		assertEquals(main.getString(R.string.cancel_order), button().getText().toString());
		// Cancelling asks for confirmation; the latest dialog's positive button confirms, and the
		// status is polled because it changes asynchronously.
		button().performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Backend.idleUntil(() -> "CANCELED".equals(order.getOrderItem().getStatusOrderType()), 5000);
		assertEquals(main.getString(R.string.repeat_order), button().getText().toString());

		// Repeat: Профсоюзная is not the favourite office but in the same city, so it is used.
		button().performClick();
		waitTop(main, ViewTestsAndPricesBaseFragment.class);
		// A stack size of 1 means the repeat replaced the section's stack with the tests list
		// rather than pushing onto it.
		assertEquals(1, main.getTabsStackManager().getCurrentSectionStackSize());
		// A repeat makes a new draft, so its id differs from the cancelled order's while office,
		// items and patient are copied.
		String repeated = preorder.getOrderId();
		assertNotEquals("ORD-1002", repeated);
		assertEquals("9A1B2C3D-0002-4E5F-8A9B-000000000002", preorder.getSelectedOffice());
		assertEquals(new HashSet<>(Arrays.asList("prod-202")), preorder.getUserSelectedItemsIds());
		assertEquals("c-102", preorder.getPatient());

		// The history now holds the cancelled order and the repeated draft; continue the old draft.
		open("ORD-1004");
		// Continuing keeps the old draft's id, ORD-1004, and loads its three items into the
		// preorder.
		assertEquals(main.getString(R.string.continue_order), button().getText().toString());
		button().performClick();
		waitTop(main, ViewTestsAndPricesBaseFragment.class);
		assertEquals("ORD-1004", preorder.getOrderId());
		assertEquals(new HashSet<>(Arrays.asList("prod-101", "prod-102", "prod-701")), preorder.getAllItems());
		main.showBasket();
		waitTop(main, BasketFragment.class);
		// The basket must show the draft's patient row, read through BasketTest.row.
		Backend.idleUntil(() -> BasketTest.row(main.findViewById(R.id.basket_list_view), "Пётр Иванов") != null, 5000);
	}

	@Test
	public void repeatingInAnotherCityAsksForAnOffice() {
		// The city is moved away from the order's office and the favourite set to that office, so
		// repeating here asks where to order instead of reusing it.
		new Settings(main).setCity("Новосибирск", 5, "RU");
		GallezaApp.getUserDataManager().setFavouriteOffice("9A1B2C3D-0002-4E5F-8A9B-000000000002", "Профсоюзная");
		open("ORD-1001");
		assertEquals(main.getString(R.string.repeat_order), button().getText().toString());
		button().performClick();
		Backend.idleUntil(() -> main.getCurrentFragment().getChildFragmentManager().findFragmentByTag("ChooseOfficeDialog") != null, 5000);
		DialogFragment dialog = (DialogFragment) main.getCurrentFragment().getChildFragmentManager().findFragmentByTag("ChooseOfficeDialog");
		assertTrue(dialog instanceof InfoDialogFragment);
		// A short idle lets the dialog finish showing before its view is clicked.
		idle(200);
		dialog.getDialog().findViewById(R.id.textView21).performClick();
		waitTop(main, OfficesBaseFragment.class);
		// Choosing an office leads to the offices tab without creating a draft, so the preorder
		// holds no order id.
		assertEquals(null, preorder.getOrderId());
	}

	@Test
	public void expiredTokenSignsInAgainToOpenAnOrder() {
		// Opening one order first makes a signed-in request; expiring tokens afterwards forces the
		// next load to sign in again, and that order must still show its cancelled status.
		open("ORD-1001");
		main.onBackPressed();
		Backend.server().expireTokens();
		ViewOrderFragment order = open("ORD-1003");
		assertEquals("CANCELED", order.getOrderItem().getStatusOrderType());
		assertEquals(main.getString(R.string.repeat_order), button().getText().toString());
	}
}
