/*
 * Shows one order's details in an expandable list, with a single action button whose role depends
 * on the order status: cancel, repeat or continue. Repeat and continue both go through
 * checkOffice. When the order's office is not the user's favourite, the server's office-check
 * reply decides whether to rebuild the order, request an office change, or ask the user to pick an
 * office. Picking an office sets askOffice, so the next onResume resumes the rebuild with the
 * office chosen there. Results come back on the event bus, which is subscribed only between
 * onResume and onPause, and setOrderItem must run before the view is created.
 */
package ru.galleza.application.app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.adapters.ViewOrderExpandableAdapter;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.customviews.DialogProvider;
import ru.galleza.application.customviews.StyledTextView;
import ru.galleza.application.model.ContactInfo;
import ru.galleza.application.model.OrderHistoryItem;
import ru.galleza.application.model.OrderItem;
import ru.galleza.application.model.OrderStatus;
import ru.galleza.application.model.Product;
import ru.galleza.application.model.api.ProductReason;
import ru.galleza.application.services.http.error_events.ApiErrorEvent;
import ru.galleza.application.services.http.events.request.CancelFinishedOrderEvent;
import ru.galleza.application.services.http.events.request.GetOrdersEvent;
import ru.galleza.application.services.http.events.request.OnChangeOfficeRequest;
import ru.galleza.application.services.http.events.request.OnCheckOfficeEvent;
import ru.galleza.application.services.http.events.request.OnContinueOrderEvent;
import ru.galleza.application.services.http.events.request.OnRepeatOrderEvent;
import ru.galleza.application.services.http.events.respond.AfterCancelFinishedOrderEvent;
import ru.galleza.application.services.http.events.respond.AfterCheckOfficeEvent;
import ru.galleza.application.services.http.events.respond.AfterGetOrdersEvent;
import ru.galleza.application.services.http.events.respond.AfterRepeatOrderEvent;
import ru.galleza.application.services.http.events.respond.RespondEvent;
import ru.galleza.application.utils.Common;
import ru.galleza.application.utils.IConnectionChecker;
import ru.galleza.application.utils.Settings;

/**
 * Screen for a single order. Implementing IConnectionChecker lets the host enable or disable the
 * action button as connectivity changes.
 */
public class ViewOrderFragment extends AbstractAppFragment implements IConnectionChecker {

    private ExpandableListView viewOrderListView;
    private ViewOrderExpandableAdapter viewOrderExpandableAdapter;
    private OrderItem orderItem;
    private StyledTextView orderButton;
    private ImageView buttonDivider;
    /**
     * Set by setOrderButtonState and read by setupReorder: true posts a repeat-order request,
     * false a continue-order request. The cancel branch leaves it unchanged.
     */
    private boolean repeat;
    private ProgressBar orderProgress;
    /**
     * Set when the user leaves to choose an office and consumed by the next onResume.
     */
    private boolean askOffice = false;
    /**
     * Created in onCreateView and shown from request start until a result or an API error
     * dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * Takes no arguments, so the caller must supply the order through setOrderItem before the view
     * is built.
     */
    public static ViewOrderFragment newInstance() {
        return new ViewOrderFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {

        super.onResume();

        String orderNumber = "";

        // The title is cleared first, so a stale title is not left behind if the availability
        // check below stops the method.
        if (getActivity() != null) {
            ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
            getActivity().setTitle("");
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        // The registered flag keeps a repeated resume from subscribing twice. The inherited
        // eventListener is registered alongside this fragment.
        if (!registered) {
            eventBus.register(this);
            eventBus.register(eventListener);
            registered = true;
        }

        // If the user data is unavailable, private data is locked and the title and any pending
        // reorder are skipped.
        if (handleVisibility()) return;

        if (orderItem.getOrderNumber() != null) {
            orderNumber = orderItem.getOrderNumber();
        }

        getActivity().setTitle(String.format("%s %s",
                getActivity().getResources().getString(R.string.order),
                orderNumber
        ));

            // Returning from the offices screen lands here. The flag is cleared before use so
            // later resumes do not start a second reorder, and the office comes from the one
            // stored in the preorder service.
            if (askOffice) {
                askOffice = false;
                dismissProgress();

                setupReorder(GallezaApp.getPreorderServiceLocal().getSelectedOffice(),
                        GallezaApp.getPreorderServiceLocal().getSelectedOfficeName());
            }
    }

    @Override
    public void onPause() {
        super.onPause();

        // While paused nothing is subscribed, so replies posted in that window do not reach this
        // fragment.
        if (registered) {
            eventBus.unregister(this);
            eventBus.unregister(eventListener);
            registered = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.view_order_fragment, container, false);

        viewOrderListView = (ExpandableListView) view.findViewById(R.id.view_order_list_view);
        orderProgress = (ProgressBar) view.findViewById(R.id.order_progress);
        orderButton = (StyledTextView) view.findViewById(R.id.order_button);
        buttonDivider = (ImageView) view.findViewById(R.id.button_divider);

        // The adapter is given the same OrderItem instance, so status changes made in
        // onHistoryUpdated show after notifyDataSetChanged.
        viewOrderExpandableAdapter = new ViewOrderExpandableAdapter(getActivity(), orderItem);

        viewOrderListView.setAdapter(viewOrderExpandableAdapter);

            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View footerView = layoutInflater.inflate(R.layout.order_list_view_footer, null, false);

            viewOrderListView.addFooterView(footerView);

        // A new progress dialog is built for every view; showProgress and dismissProgress only
        // touch it when it exists.
        progressDialog = DialogProvider.initProgressDialog(getActivity(),
                R.string.action_in_progress, R.string.please_wait);

        // Dereferences orderItem, so a fragment without setOrderItem fails here.
        setOrderButtonState(orderItem.getStatusOrderType());

        return view;
    }

    /**
     * Maps a status name to the button's style, text and listener. For example, DRAFT gives an
     * orange continue button with repeat false, and a done order gives an orange repeat button
     * with repeat true. An unknown or null status hides both the button and its divider and
     * removes the listener.
     */
    private void setOrderButtonState(String state) {

        if (state != null) {
            orderButton.setVisibility(View.VISIBLE);
            // Orders still open, preorder or new, can be cancelled. This branch uses the white
            // style, the only one that shows the divider.
            if (state.equals(OrderStatus.PREORDER.getStatusName())
                    || state.equals(OrderStatus.NEWORDER.getStatusName())) {

                setMainWhiteButtonStyle();

                orderButton.setText(getResources().getString(R.string.cancel_order));

                orderButton.setOnClickListener(new CancelOrderButtonClickListener());

            } else if (state.equals(OrderStatus.CANCELED.getStatusName())
                    || state.equals(OrderStatus.PARTIALDONE.getStatusName())
                    || state.equals(OrderStatus.DONE.getStatusName())
                    || state.equals(OrderStatus.DELIVERED.getStatusName())
                    || state.equals(OrderStatus.AWAITINGPAYMENT.getStatusName())
                    || state.equals(OrderStatus.PAID.getStatusName())
                ) {
                setMainOrangeButtonStyle();

                orderButton.setText(getResources().getString(R.string.repeat_order));

                orderButton.setOnClickListener(new RepeatOrderButtonClickListener());

                // Routes the later setupReorder call to a repeat-order request.
                repeat = true;

            } else if (state.equals(OrderStatus.DRAFT.getStatusName())) {
                setMainOrangeButtonStyle();

                orderButton.setText(getResources().getString(R.string.continue_order));

                orderButton.setOnClickListener(new ContinueOrderButtonClickListener());

                // Routes the later setupReorder call to a continue-order request for this order
                // id.
                repeat = false;
            } else {
                buttonDivider.setVisibility(View.GONE);

                orderButton.setVisibility(View.GONE);
                orderButton.setOnClickListener(null);
            }
        } else {
            buttonDivider.setVisibility(View.GONE);
            orderButton.setVisibility(View.GONE);
            orderButton.setOnClickListener(null);
        }
    }

    /**
     * The orange style hides the divider, and the white style below shows it.
     */
    private void setMainOrangeButtonStyle() {
        buttonDivider.setVisibility(View.GONE);

        orderButton.setBackgroundResource(R.drawable.main_button_selector);

        orderButton.setTextColor(getResources().getColorStateList(R.color.main_button_text_selector));
    }

    private void setMainWhiteButtonStyle() {
        buttonDivider.setVisibility(View.VISIBLE);

        orderButton.setBackgroundResource(R.drawable.white_button_selector);

        orderButton.setTextColor(getResources().getColorStateList(R.color.white_button_text_selector));
    }

    /**
     * Identical to RepeatOrderButtonClickListener; which request results depends only on the
     * repeat flag set with the button.
     */
    public class ContinueOrderButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            if (handleVisibility()) return;

            if (orderItem != null) {

                checkOffice(orderItem.getOfficeId(), orderItem.getOfficeName());
            }
        }
    }

    public class RepeatOrderButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            if (handleVisibility()) return;

            if (orderItem != null) {

                checkOffice(orderItem.getOfficeId(), orderItem.getOfficeName());
            }
        }
    }


    public class CancelOrderButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Nothing is sent until the user confirms in the dialog.
            showCancelOrderDialog();
        }
    }

    private void showCancelOrderDialog() {
        // The dialog cannot be dismissed by back or an outside tap. Only the positive button posts
        // the cancel request; the negative one just closes.
        new AlertDialog.Builder(getActivity())
                .setMessage(Common.getColoredHtmlString(getResources()
                        .getString(R.string.cancel_order_message), getContext()))
                .setCancelable(false)
                .setPositiveButton(
                        Common.getColoredHtmlString(R.string.cancel_order_positive, getContext()),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The progress stays up until onHistoryUpdated sees the cancel
                                // reply or onError fires.
                                showProgress();

                                CancelFinishedOrderEvent event = new
                                        CancelFinishedOrderEvent(1007L,
                                        GallezaApp.getUserDataManager().getToken(),
                                        orderItem.getOrderId());
                                // The request carries the user's token and the order id; its reply
                                // is handled through onHistoryUpdated.
                                eventBus.post(event);
                            }
                        }
                )
                .setNegativeButton(
                        Common.getColoredHtmlString(R.string.cancel_order_negative, getContext()), null)
                .show();
    }

    public OrderItem getOrderItem() {
        return orderItem;
    }

    /**
     * Fills fields the order lacks from the history entry: status, order id, and a contact built
     * from surname, first name and birth date. Fields already present are kept. The passed
     * OrderItem itself is modified, and historyItem is dereferenced only when one of those fields
     * is null.
     */
    public void setOrderItem(final OrderItem orderItem, final OrderHistoryItem historyItem) {

        this.orderItem = orderItem;

        if(orderItem.getStatusOrderType() == null) {
            orderItem.setStatusOrderType(historyItem.getStatus());
        }

        if(orderItem.getOrderId() == null) {
            orderItem.setOrderId(historyItem.getOrderId());
        }


        if(orderItem.getShortContactInfo() == null) {
            final ContactInfo contactInfo = new ContactInfo();
            contactInfo.setLastName(historyItem.getUserSurname());
            contactInfo.setFirstName(historyItem.getUserFirstName());
            contactInfo.setBirthDate(historyItem.getUserBirthDate());
            orderItem.setShortContactInfo(contactInfo);
        }
    }

    /**
     * Any API error only closes the progress dialog; no message is shown here.
     */
    @Override
    @Subscribe
    public void onError(ApiErrorEvent error) {
        dismissProgress();
    }

    /**
     * Shortcut: an office equal to the favourite office skips the server check and rebuilds the
     * order at once. A null id always goes to the server check. Progress is shown before the
     * availability check.
     */
    public void checkOffice(final String selectedOfficeId, final String selectedOfficeName) {
        showProgress();

        if (handleVisibility()) return;

        if (selectedOfficeId != null && selectedOfficeId.equals(userDataManager.getFavouriteOfficeGuid())) {
            setupReorder(selectedOfficeId, selectedOfficeName);
        } else {
            eventBus.post(new OnCheckOfficeEvent(80619L, selectedOfficeId));
        }
    }

    private void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Rebuilds the order from products the user picked themselves. For products A (USER_SELECTED),
     * B (another reason) and C (no reason), only A's id is sent. Settings are created lazily, and
     * the contact id requires getShortContactInfo to be non-null, which setOrderItem ensures.
     */
    public void setupReorder(final String selectedOfficeId, final String selectedOfficeName) {
        showProgress();

        if (settings == null) {
            settings = new Settings(GallezaApp.getContext());
        }

        List<String> productIdList = new ArrayList<>();

        if (orderItem.getProducts() != null && !orderItem.getProducts().isEmpty()) {

            for (Product product : orderItem.getProducts()) {
                if (product.getReason() != null && product.getReason() ==
                        ProductReason.USER_SELECTED) {

                    productIdList.add(product.getProductId());
                }
            }
        }

        // The id list is turned into the request's single products string by
        // Common.handleItemIdListFromList.
        String products = Common.handleItemIdListFromList(productIdList);

        if (repeat) {

            OnRepeatOrderEvent repeatOrderEvent = new OnRepeatOrderEvent(1008L,
                    settings.getCountryEnum().getCountryLoyaltyCode(), products,
                    orderItem.getShortContactInfo().getContactId(),
                    selectedOfficeId, selectedOfficeName
            );

            eventBus.post(repeatOrderEvent);
        } else {

            // true when the selected office is the order's own office
            boolean sameOffice = false;

            // For example, a selected office "X" against an order office "X" gives true, while a
            // null selection leaves it false.
            if (selectedOfficeId != null)
                sameOffice = selectedOfficeId.equals(orderItem.getOfficeId());

            OnContinueOrderEvent continueOrderEvent = new OnContinueOrderEvent(1008L,
                    orderItem.getOrderId(), settings.getCountryEnum().getCountryLoyaltyCode(), products,
                    orderItem.getShortContactInfo().getContactId(),
                    selectedOfficeId, selectedOfficeName,
                    sameOffice
             );

            eventBus.post(continueOrderEvent);
        }
    }

    /**
     * Three outcomes of the server's office check. An accepted office rebuilds the order there. If
     * it is not accepted but lies in the city stored in settings, an office change is requested.
     * Otherwise the progress is closed and the user is asked to choose an office.
     */
    @Subscribe
    public void afterCheckOfficeEvent(AfterCheckOfficeEvent event) {

        if (handleVisibility()) return;

        if (event.isResult()) {
            setupReorder(event.getOfficeId(), event.getOfficeName());
        } else if (settings != null && settings.getCityId() == event.getCityId()) {
            eventBus.post(new OnChangeOfficeRequest(11111L,
                    event.getOfficeId(),
                    event.getOfficeName()));
        } else {
            dismissProgress();

            showGetOfficeDialog();
        }
    }

    private void showGetOfficeDialog() {
        InfoDialogFragment infoDialog = (InfoDialogFragment) InfoDialogFragment.newInstance(
                R.string.choose_office_text,
                R.string.choose_office_button,
                R.string.cancel,
                false,
                true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Marks the reorder as pending so onResume continues it once the user
                        // returns from the offices screen.
                        askOffice = true;

                        Fragment officesFragment = OfficesBaseFragment.newInstance(true, false, true);
                        ((MainActivity) getActivity()).getTabsStackManager().pushFragmentToTab(officesFragment);
                    }
                }
        );

        // Uses the child fragment manager, so the dialog belongs to this fragment.
        infoDialog.show(getChildFragmentManager(), "ChooseOfficeDialog");
    }

    @Override
    public void isConnected(boolean isConnected) {

        // Connectivity can be reported before onCreateView or after the view is gone, when there
        // is no button yet.
        if (orderButton == null) {
            return;
        }

        if (isConnected) {
            orderButton.setEnabled(true);
        } else {
            orderButton.setEnabled(false);
        }
    }

    /**
     * Reacts to an order-list refresh and uses the related reply stored on its request to tell
     * which action caused it. A refresh without a related reply is ignored and leaves the progress
     * as it is.
     */
    @Subscribe
    public void onHistoryUpdated(AfterGetOrdersEvent afterGetOrdersEvent) {

        GetOrdersEvent requestEvent = (GetOrdersEvent) afterGetOrdersEvent.getRequestEvent();

        RespondEvent respondEvent = requestEvent.getRelatedEvent();

        if (respondEvent == null)
            return;

        dismissProgress();

        if (respondEvent instanceof AfterCancelFinishedOrderEvent) {

            // The status is set locally to canceled, so the list and the button, now a repeat
            // button, update without reloading the order.
            orderItem.setStatusOrderType(OrderStatus.CANCELED.getStatusName());
            viewOrderExpandableAdapter.notifyDataSetChanged();

            setOrderButtonState(orderItem.getStatusOrderType());
        }

        if (respondEvent instanceof AfterRepeatOrderEvent) {
            // After a repeat, another component is told through this broadcast action to open the
            // order.
            Intent intent = new Intent("ru.galleza.application.OpenOrderFromHistory");

            GallezaApp.getContext().sendBroadcast(intent);
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Returns true after locking private data when the user data manager reports it unavailable.
     * Callers must stop at once when it does.
     */
    public boolean handleVisibility() {

        if(!userDataManager.checkAvaliability()) {

            ((MainActivity) getActivity()).lockPrivateDate();

            return true;
        }

        return false;
    }
}
