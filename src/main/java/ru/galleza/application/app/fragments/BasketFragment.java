/*
 * Shows the preorder basket as an expandable list and drives the order steps over the event bus.
 * In onResume a BasketItemsLoader task turns the selected guids into BasketItem rows off the main
 * thread. Back on the main thread it fills BasketData, sets the adapter and restores each group's
 * expanded state from sectionStateList. Removing a test posts a setup-order request, and its
 * AfterInitOrderEvent reply either reloads the list or pops the fragment when nothing is left.
 * Confirming posts a finish-order request; the result comes back inside an AfterGetOrdersEvent and
 * opens the finish screen.
 */
package ru.galleza.application.app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.kyleduo.switchbutton.SwitchButton;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.adapters.BasketExpandableListAdapter;
import ru.galleza.application.app.activities.PreorderTermsActivity;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.app.activities.tabbed.TabsStackManger;
import ru.galleza.application.customviews.DialogProvider;
import ru.galleza.application.customviews.StyledTextView;
import ru.galleza.application.data.DatabaseHelper;
import ru.galleza.application.data.Queries;
import ru.galleza.application.model.ApiError;
import ru.galleza.application.model.BasketData;
import ru.galleza.application.model.BasketItem;
import ru.galleza.application.model.BasketSectionType;
import ru.galleza.application.model.Product;
import ru.galleza.application.model.api.profile.OwnerData;
import ru.galleza.application.services.TestPreorderService;
import ru.galleza.application.services.UserDataManager;
import ru.galleza.application.services.http.error_events.ApiErrorEvent;
import ru.galleza.application.services.http.events.request.GetOrdersEvent;
import ru.galleza.application.services.http.events.request.OnAddContactEvent;
import ru.galleza.application.services.http.events.request.OnFinishOrderEvent;
import ru.galleza.application.services.http.events.request.OnSetupOrderEvent;
import ru.galleza.application.services.http.events.respond.AfterAddContactEvent;
import ru.galleza.application.services.http.events.respond.AfterFinishOrderEvent;
import ru.galleza.application.services.http.events.respond.AfterGetOrdersEvent;
import ru.galleza.application.services.http.events.respond.AfterInitOrderEvent;
import ru.galleza.application.services.http.events.respond.RespondEvent;
import ru.galleza.application.statistics.Analytics;
import ru.galleza.application.utils.Common;
import ru.galleza.application.utils.IConnectionChecker;
import ru.galleza.application.utils.LogUtils;
import ru.galleza.application.utils.Settings;

/**
 * Implements IConnectionChecker so connectivity changes can also gate the accept button, on top of
 * the agreement switch.
 */
public class BasketFragment extends AbstractAppFragment implements IConnectionChecker {

	private BasketItemsLoader basketItemsLoader;
	private ExpandableListView expandableListView;
	private BasketExpandableListAdapter baseExpandableListAdapter;
	private ProgressDialog progressDialog;
	private BasketData basketData;
	private Settings settings;
	/**
	 * Expanded state of the list's three groups, by group index 0 to 2. Because the instance is
	 * retained, it survives view recreation, so onStart and each loader run can restore the title
	 * and the expansion.
	 */
	private List<Boolean> sectionStateList = new ArrayList<Boolean>();
	private StyledTextView acceptOrderButton;
	private SwitchButton agreementButton;
	private ProgressBar basketProgress;
	private TestPreorderService testPreorder;
	private UserDataManager userDataManager;
	/**
	 * Owner id sent with the last add-contact request; AfterAddContact copies it into the preorder
	 * service when the reply arrives.
	 */
	private String patient;

	public BasketFragment() {
		super();

		// Seeds exactly three false entries, so get and set for indexes 0 to 2 in onStart, the
		// loader and the group listeners never go out of range.
		this.sectionStateList.clear();
		for (int i = 0; i < 3; i++) {
			this.sectionStateList.add(false);
		}
	}

	public static Fragment newInstance() {
		Fragment basketFragment = new BasketFragment();
		return basketFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps sectionStateList, patient and the services across
		// configuration changes; views are still rebuilt in onCreateView.
		setRetainInstance(true);
		testPreorder = GallezaApp.getPreorderServiceLocal();
		userDataManager = GallezaApp.getUserDataManager();
		Analytics.logEvent("order_busket");
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.basket_fragment, container,
				false);

		LayoutInflater inflatera = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer holds the service-terms link and the agreement switch. It is inflated without
		// a parent and added below the list further down.
		View loadMoreView = inflatera.inflate(R.layout.basket_list_view_footer,
				null, false);
		((MainActivity) getActivity()).setToolbarShadow(0);
		TextView serviceTerms = (TextView) loadMoreView
				.findViewById(R.id.service_terms_text);
		serviceTerms.setOnClickListener(openServiceTermsListener);
		agreementButton = (SwitchButton) loadMoreView
				.findViewById(R.id.agreement_button);

		basketProgress = (ProgressBar) rootView
				.findViewById(R.id.basket_progress);
		acceptOrderButton = (StyledTextView) rootView
				.findViewById(R.id.accept_order_button);
		// The switch is reset before its listener is attached, so this does not overwrite the
		// service's agreement flag. The loader later sets the switch from that flag.
		agreementButton.setChecked(false);
		agreementButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean checked) {
						testPreorder.setAgreementChecked(checked);
						handleShowAcceptOrderButton();
					}
				});

		acceptOrderButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Map<String, OwnerData> patients = GallezaApp
						.getPreorderServiceLocal().getPatients();
				// An order is finished only when at least one patient exists. Otherwise a dialog
				// offers to open AddPatientFragment on the current tab.
				if (patients != null && patients.size() != 0) {
					// The progress dialog opened here is closed by afterFinishOrderEvent on
					// success or by onError on an API error.
					showProgress();
					Analytics.logEvent("order_confirm");
					eventBus.post(new OnFinishOrderEvent(300511L));
				} else {
					DialogProvider.showNoOwnerDialog(
							getChildFragmentManager(),
							new View.OnClickListener() {

								@Override
								public void onClick(View arg0) {
									Fragment addOwnerFragment = AddPatientFragment
											.newInstance();
									((MainActivity) getActivity())
											.getTabsStackManager()
											.pushFragmentToTab(addOwnerFragment);
								}
							});
				}
			}
		});
		progressDialog = DialogProvider.initProgressDialog(getActivity(),
				R.string.action_in_progress, R.string.please_wait);
		settings = new Settings(getActivity());
		expandableListView = (ExpandableListView) rootView
				.findViewById(R.id.basket_list_view);
		expandableListView.addFooterView(loadMoreView);
		expandableListView.setOnGroupClickListener(groupClickListener);

		// A fresh BasketData per view; the loader fills it and hands it to a new adapter on each
		// run.
		basketData = new BasketData();

		return rootView;
	}

	/**
	 * Looks only at the agreement flag; isConnected below also takes connectivity into account.
	 */
	private void handleShowAcceptOrderButton() {
		if (testPreorder.isAgreementChecked()) {
			acceptOrderButton.setEnabled(true);
		} else {
			acceptOrderButton.setEnabled(false);
		}
	}

	/**
	 * The finish-order result arrives as the related event of a GetOrdersEvent request. History
	 * replies with any other related event are ignored here.
	 */
	@Subscribe
	public void onGetHistoryEvnet(AfterGetOrdersEvent fe) {
		RespondEvent relatedEvent = ((GetOrdersEvent) fe.getRequestEvent())
				.getRelatedEvent();
		if (relatedEvent instanceof AfterFinishOrderEvent) {
			afterFinishOrderEvent((AfterFinishOrderEvent) relatedEvent);
		}
	}

	/**
	 * Clears the stored agreement so the next basket starts unchecked, closes the progress shown
	 * by the accept button, then pushes the finish screen onto the current tab.
	 */
	public void afterFinishOrderEvent(AfterFinishOrderEvent fe) {
		testPreorder.setAgreementChecked(false);
		dismissProgress();
		BasketFinishFragment fragment = new BasketFinishFragment();

		((MainActivity) getActivity()).getTabsStackManager()
				.pushFragmentToTab(fragment);
	}


	@Override
	public void onResume() {
		super.onResume();
		// When user data is unavailable, checkVisibility locks the screen and the basket is not
		// loaded.
		if (checkVisibility()) {
			return;
		}

		basketItemsLoader = new BasketItemsLoader();
		basketItemsLoader.execute();

	}

	/**
	 * A tap on any group other than the basket and patient sections opens the office picker, if
	 * user data is available. Returning false lets the list still expand or collapse the group.
	 */
	private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {
			if (baseExpandableListAdapter != null) {
				if (baseExpandableListAdapter.getBasketSections().get(
						groupPosition) != BasketSectionType.BASKET_SECTION
						&& baseExpandableListAdapter.getBasketSections().get(
								groupPosition) != BasketSectionType.PATIENT_SECTION) {
					if (checkVisibility()) {
						return false;
					}
					Fragment officesFragment = OfficesBaseFragment
							.newInstance(true, false);
					((MainActivity) getActivity()).getTabsStackManager()
							.pushFragmentToTab(officesFragment);
				}
			}

			return false;
		}
	};

	private View.OnClickListener openServiceTermsListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(getActivity(),
					PreorderTermsActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * Returns true when access is locked; callers treat true as "stop here".
	 */
	public boolean checkVisibility() {
		if (!userDataManager.checkAvaliability()) {
			((MainActivity) getActivity()).lockPrivateDate();
			return true;
		}
		return false;
	}

	/**
	 * onPreExecute runs on the main thread and reads the selected guids. doInBackground queries
	 * the database and builds the items. onPostExecute, again on the main thread, binds them to
	 * the list.
	 */
	private class BasketItemsLoader extends AsyncTask<Void, Void, Void> {

		private List<BasketItem> basketItemList;
		private Set<String> productGuids;
		private String formattedIdList;
		private DatabaseHelper dbHelper;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
			dbHelper = DatabaseHelper.getInstance();
			basketItemList = new ArrayList<BasketItem>();
			basketProgress.setVisibility(View.VISIBLE);
			acceptOrderButton.setVisibility(View.GONE);

			productGuids = GallezaApp.getPreorderServiceLocal()
					.getAllItems();
			// The id list is formatted before the background step, which then removes guids from
			// productGuids as database rows resolve them.
			formattedIdList = Common.handleItemIdList(productGuids);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			try {
				Cursor cursor = dbHelper.getCursor(new Queries()
						.getTestsByGuids(formattedIdList));

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							int testId = cursor.getInt(cursor
									.getColumnIndex("id"));
							String title = cursor.getString(cursor
									.getColumnIndex("title"));

							String priceCode = cursor.getString(cursor
									.getColumnIndex("pricecode"));
							String preorderPrice = cursor.getString(cursor
									.getColumnIndex("preorderPrice"));

							String currency = cursor.getString(cursor
									.getColumnIndex("currency"));

							// Stays null for tests not available for preorder, so getReason is
							// also called with null for them.
							String testGuid = null;

							// Only tests available for preorder keep their guid
							if (cursor.getInt(cursor
									.getColumnIndex("preorderAvailable")) > 0) {
								testGuid = cursor.getString(cursor
										.getColumnIndex("guid"));
							}

							BasketItem basketItem = new BasketItem();
							basketItem.setId(testId);
							basketItem.setTitle(title);
							basketItem.setPriceCode(priceCode);
							basketItem.setPrice(preorderPrice);
							basketItem.setCurrency(currency);
							basketItem.setGuid(testGuid);
							basketItem.setReason(testPreorder
									.getReason(testGuid));

							basketItemList.add(basketItem);
							// Marks the guid as resolved so the fallback below does not add it a
							// second time. The row's guid is removed even when the item keeps none.
							productGuids.remove(cursor.getString(cursor
									.getColumnIndex("guid")));
						} while (cursor.moveToNext());

					}
					cursor.close();
				}
				// Items not found in the database are taken from the product map
				if (productGuids.size() > 0) {
					String currency = settings.getCountryEnum()
							.getCurrencyName();
					Map<String, Product> tearProductsMap = testPreorder
							.getProductIdToProductMap();
					for (String tearProductGuid : productGuids) {
						Product product = tearProductsMap
								.get(tearProductGuid);
						if (product != null) {
							BasketItem basketItem = new BasketItem();
							basketItem.setTitle(product.getProductName());
							basketItem.setPrice(String
									.valueOf(product.getPrice()));
							basketItem.setPriceCode(product.getArticle());
							basketItem.setCurrency(currency);
							basketItem.setGuid(tearProductGuid);
							basketItem.setReason(product.getReason());
							basketItemList.add(basketItem);
						}
					}
				}
			} catch (Throwable throwable) {
				LogUtils.e("db_error",
						"db error "
								+ getActivity()
								.getString(
										R.string.cannot_read_data_from_database));
			} finally {
				dbHelper.close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// Progress views are reset before the isAdded check, so they are restored even when
			// the fragment has been detached.
			basketProgress.setVisibility(View.GONE);
			acceptOrderButton.setVisibility(View.VISIBLE);
			dismissProgress();
			if (!isAdded()) {
				return;
			}

			// An empty basket leaves nothing to show, so the fragment pops itself off the tab.
			if (basketItemList == null || basketItemList.size() == 0) {
				if (isAdded()) {
					MainActivity activity = (MainActivity) getActivity();
					if (activity != null) {
						TabsStackManger tabsManager = activity
								.getTabsStackManager();
						if (tabsManager != null) {
							tabsManager.popFragmentFromTab();
						}
					}
				}
				return;
			}
			testPreorder = GallezaApp.getPreorderServiceLocal();
			basketData.setBasketItemList(basketItemList);
			// The adapter gets its own copy of the patients map.
			Map<String, OwnerData> map = new HashMap<String, OwnerData>(
					testPreorder.getPatients());

			basketData.setOwnerDataList(map);
			basketData.setFavouriteOffice(testPreorder.getSelectedOfficeName());
			baseExpandableListAdapter = new BasketExpandableListAdapter(
					getActivity(), basketData, basketClickListener);
			// Preselects the chosen patient, or the default owner when none is chosen yet.
			if (testPreorder.getPatient() != null) {
				baseExpandableListAdapter.setPatient(testPreorder.getPatient());
			} else {
				baseExpandableListAdapter.setPatient(testPreorder
						.getDefaultLkOwner());
			}
			expandableListView.setAdapter(baseExpandableListAdapter);

			// Restores each of the three groups; group 0 also sets the title. For example, {true,
			// false, false} expands group 0, collapses groups 1 and 2, and sets the title to
			// basket.
			for (int i = 0; i < 3; i++) {
				if (i == 0) {
					if (sectionStateList.get(i)) {
						getActivity().setTitle(
								getActivity().getResources().getString(
										R.string.basket));
					} else {
						getActivity().setTitle(
								getActivity().getResources().getString(
										R.string.basket_title));
					}
				}
				if (sectionStateList.get(i)) {
					expandableListView.expandGroup(i);
				} else {
					expandableListView.collapseGroup(i);
				}
			}

			// These listeners keep sectionStateList in step with the user's taps, so the next load
			// restores the same layout.
			expandableListView
					.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
						@Override
						public void onGroupExpand(int position) {
							if (position == 0) {
								getActivity().setTitle(
										getActivity().getResources().getString(
												R.string.basket));
							}
							sectionStateList.set(position, true);
						}
					});
			expandableListView
					.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
						@Override
						public void onGroupCollapse(int position) {
							if (position == 0) {
								getActivity()
										.setTitle(
												getActivity()
														.getResources()
														.getString(
																R.string.basket_title));
							}
							sectionStateList.set(position, false);
						}
					});
			// Syncing the switch may run its listener, which writes the same flag back and updates
			// the accept button.
			agreementButton.setChecked(testPreorder.isAgreementChecked());
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Uses the same rule as the loader: the title depends on whether group 0 is expanded.
		if (sectionStateList.get(0)) {
			getActivity().setTitle(
					getActivity().getResources().getString(R.string.basket));
		} else {
			getActivity().setTitle(
					getActivity().getResources().getString(
							R.string.basket_title));
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Resets the activity title when the basket leaves the screen.
		getActivity().setTitle(
				getActivity().getResources().getString(
						R.string.analyses_and_prices));
	}

	private BasketExpandableListAdapter.OnBasketClicks basketClickListener = new BasketExpandableListAdapter.OnBasketClicks() {

		@Override
		public void onRemoveTest(String guid) {
			showProgress();
			// The removed guid is taken out of the selected set before formatting. Request code
			// 50612L is what afterInitOrderEvent checks for.
			Set<String> guids = GallezaApp.getPreorderServiceLocal()
					.getUserSelectedItemsIds();
			guids.remove(guid);
			String itemIdList = Common.handleItemIdListFromSet(guids);
			eventBus.post(new OnSetupOrderEvent(
					50612L, settings
					.getCountryEnum().getCountryLoyaltyCode()
					, itemIdList, false));
		}

		@Override
		public void onSelectContact(OwnerData ownerData) {
			String orderId = GallezaApp.getPreorderServiceLocal().getOrderId();
			// A contact is attached only once an order id exists. The id is remembered in patient
			// for AfterAddContact.
			if (!orderId.isEmpty()) {
				patient = ownerData.getOwnerId();
				eventBus.post(new OnAddContactEvent(
						20617L, patient,
						orderId));
			}
		}

		@Override
		public void onCreateNewContact() {
			if (checkVisibility()) {
				return;
			}
			Fragment addOwnerFragment = AddPatientFragment.newInstance();
			((MainActivity) getActivity()).getTabsStackManager()
			.pushFragmentToTab(addOwnerFragment);
		}
	};

	@Subscribe
	public void AfterAddContact(AfterAddContactEvent fe) {
		// Does nothing unless a contact was chosen here; otherwise it records that contact as the
		// order's patient.
		if (patient == null || patient.isEmpty()) {
			return;
		}
		GallezaApp.getPreorderServiceLocal().setPatient(patient);

	}

	@Subscribe
	public void afterInitOrderEvent(AfterInitOrderEvent event) {
		// Only handles the reply to onRemoveTest's request; replies with other request codes are
		// ignored.
		if (event.getRequestCode() != 50612L) {
			return;
		}

		TestPreorderService testPreorder = GallezaApp
				.getPreorderServiceLocal();
		Set<String> guids = testPreorder.getUserSelectedItemsIds();
		// When no selected items remain, the basket closes; otherwise the list is reloaded from
		// the updated selection.
		if (guids.isEmpty()) {
			dismissProgress();
			((MainActivity) getActivity()).getTabsStackManager()
					.popFragmentFromTab();
		} else {
			basketItemsLoader = new BasketItemsLoader();
			basketItemsLoader.execute();
		}

	}

	private void showProgress() {
		// Both helpers check the dialog's state first, so repeated show or dismiss calls are
		// harmless.
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void isConnected(boolean isConnected) {
		// Calls that arrive before onCreateView has created the button are ignored.
		if (acceptOrderButton == null) {
			return;
		}

		if (testPreorder.isAgreementChecked() && isConnected) {
			acceptOrderButton.setEnabled(true);
		} else {
			acceptOrderButton.setEnabled(false);
		}

	}

	private void onError(String error) {
		Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
	}

	@Override
	@Subscribe
	public void onError(ApiErrorEvent errorEvent) {
		dismissProgress();
		// Shows the first error's message as a short toast after closing any progress dialog.
		onError(((ApiError) errorEvent.getErrors().get(0)).getMessage());
	}
}
