/*
 * Lists the user's order history below a header row and opens an order's details when a row is
 * tapped. On resume it first checks availability. It then requests remote orders when nothing is
 * loaded yet or no last-update time is stored, and reads locally stored orders whenever an update
 * time exists. A remote result only stops the progress indicators and triggers a local read, so in
 * this file the list is filled only from local results, which replace the kept item list and
 * rebuild the adapter. Pull-to-refresh posts the same remote request, and errors or empty results
 * show the empty label.
 */
package ru.galleza.application.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.util.List;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.adapters.OrderHistoryAdapter;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.model.OrderHistoryItem;
import ru.galleza.application.services.http.error_events.ApiErrorEvent;
import ru.galleza.application.services.http.events.request.GetLocalOrdersEvent;
import ru.galleza.application.services.http.events.request.GetOrderEvent;
import ru.galleza.application.services.http.events.request.GetOrdersEvent;
import ru.galleza.application.services.http.events.respond.AfterGetLocalOrdersEvent;
import ru.galleza.application.services.http.events.respond.AfterGetOrderEvent;
import ru.galleza.application.services.http.events.respond.AfterGetOrderHistoryError;
import ru.galleza.application.services.http.events.respond.AfterGetOrdersEvent;
import ru.galleza.application.utils.IConnectionChecker;
import ru.galleza.application.utils.LogUtils;
import ru.galleza.application.utils.Settings;

public class OrderHistoryFragment extends AbstractAppFragment implements IConnectionChecker {

    /**
     * Id for local reads. onResume passes the same value as a literal, while remote and
     * single-order requests use 1005 and 1006.
     */
    private static final long REQUEST_ID = 1004L;
    private OrderHistoryAdapter orderHistoryAdapter;
    private ListView orderHistoryListView;
    private View header;
    /**
     * Kept across recreation by setRetainInstance and handed to the adapter, so the click
     * listener's indexes must match this list.
     */
    private List<OrderHistoryItem> orderHistoryItemList;
    private Settings settings;
    private SwipeRefreshLayout orderHistoryRefresher;
    private TextView emptyHistoryLabel;
    private ProgressBar historyProgress;

    public static Fragment newInstance() {
        return new OrderHistoryFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance and its fields survive activity recreation, but views are re-inflated, so
        // every view field is reassigned in onCreateView.
        setRetainInstance(true);
        // Title is cleared here and set to the order history title in onResume.
        getActivity().setTitle("");
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.order_history_fragment, container, false);
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        header = layoutInflater.inflate(R.layout.order_history_list_view_header, null, false);
        historyProgress = (ProgressBar) rootView.findViewById(R.id.history_progress);
        orderHistoryRefresher = (SwipeRefreshLayout) rootView.findViewById(R.id.order_history_refresh);
        emptyHistoryLabel = (TextView)rootView.findViewById(R.id.empty_label);

        // remove elevation
        ((MainActivity) getActivity()).setToolbarShadow(0);
        settings = new Settings(getActivity());
        orderHistoryListView = (ListView)rootView.findViewById(R.id.order_history_list_view);
        // The header occupies list position 0, which is why the click listener subtracts one; it
        // is added before any adapter is set, as older Android versions require.
        orderHistoryListView.addHeaderView(header);
        orderHistoryRefresher.setColorSchemeResources(
                R.color.new_main_green_light_transparent,
                R.color.new_info,
                R.color.primary,
                R.color.primary_dark);
        orderHistoryRefresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh uses the same remote request as onResume; the spinner stops in
                // onAfterGetOrdersEvent or in an error handler.
                eventBus.post(new GetOrdersEvent(1005L, GallezaApp.getUserDataManager().getToken(), settings.getCountryEnum().getCountryLoyaltyCode()));
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(getString(R.string.order_history));

        // When user data is unavailable, the activity locks private data and no request is sent.
        if (handleVisibility()) return;
        // Example: first resume with no stored update time shows progress and sends only the
        // remote request; a later resume with a loaded list and a stored time sends only the local
        // read; a recreated process with a stored time but a null list sends both.
        if (orderHistoryItemList == null || settings.getLastHistoryUpdate() == null) {
            historyProgress.setVisibility(View.VISIBLE);
            eventBus.post(new GetOrdersEvent(1005L, GallezaApp.getUserDataManager().getToken(), settings.getCountryEnum().getCountryLoyaltyCode()));
        }

        if (settings.getLastHistoryUpdate() != null) {
            eventBus.post(new GetLocalOrdersEvent(1004L, settings.getCountryEnum().getCountryLoyaltyCode()));
        }
    }

    private void updateOrderHistory() {

        emptyHistoryLabel.setVisibility(View.GONE);
        // A new adapter is built on every update rather than refreshing the old one, and the click
        // listener is set again, even if isConnected had cleared it.
        orderHistoryAdapter = new OrderHistoryAdapter(getActivity(), orderHistoryItemList);
        orderHistoryListView.setAdapter(orderHistoryAdapter);
        orderHistoryListView.setOnItemClickListener(onItemClickListener);
    }

    @Subscribe
    public void afterGetLocalOrdersEvent(AfterGetLocalOrdersEvent event) {
        updateAfterEvent(event.getOrderHistoryItemList());
    }

    @Subscribe
    public void onAfterGetOrdersEvent(AfterGetOrdersEvent event) {

        if (historyProgress != null) {
            historyProgress.setVisibility(View.GONE);
        }
        orderHistoryRefresher.setRefreshing(false);
        // The remote response itself carries no list here; the follow-up local read delivers the
        // orders to afterGetLocalOrdersEvent.
        eventBus.post(new GetLocalOrdersEvent(REQUEST_ID, settings.getCountryEnum().getCountryLoyaltyCode()));
    }

    private void updateAfterEvent(List<OrderHistoryItem> orderHistoryItemList) {
        // A null or empty result shows the empty label but keeps the previous list and adapter in
        // place.
        if (orderHistoryItemList == null || orderHistoryItemList.isEmpty()) {
            emptyHistoryLabel.setVisibility(View.VISIBLE);
        } else {
            this.orderHistoryItemList = orderHistoryItemList;
            updateOrderHistory();
        }
    }

    @Subscribe
    public void onAfterGetOrderHistoryError(ApiErrorEvent event) {
        historyProgress.setVisibility(View.GONE);
        orderHistoryRefresher.setRefreshing(false);
        emptyHistoryLabel.setVisibility(View.VISIBLE);

    }

    @Subscribe
    public void onAfterGetOrderHistoryError(AfterGetOrderHistoryError event) {
        historyProgress.setVisibility(View.GONE);
        orderHistoryRefresher.setRefreshing(false);
        emptyHistoryLabel.setVisibility(View.VISIBLE);

    }

    @Subscribe
    public void onAfterGetOrderEvent(AfterGetOrderEvent event) {

        // Availability is checked again before opening details; the cast assumes the answered
        // request was a GetOrderEvent.
        if (handleVisibility()) return;
        Fragment viewOrderFragment = ViewOrderFragment.newInstance();
        ((ViewOrderFragment) viewOrderFragment).setOrderItem(event.getOrderItem(), ((GetOrderEvent)event.getRequestEvent()).getOrder());
        ((MainActivity) getActivity()).getTabsStackManager().pushFragmentToTab(viewOrderFragment);
    }

    /**
     * Returns true when access is blocked, after asking the activity to lock private data; callers
     * stop early on true.
     */
    public boolean handleVisibility() {
        if (!userDataManager.checkAvaliability()) {
            ((MainActivity) getActivity()).lockPrivateDate();
            return true;
        }
        return false;
    }




    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position 0 is the list header
            if (position > 0) {
                // Example: tapping the first order row gives position 1, which maps to item index
                // 0.
                if (orderHistoryItemList.get(position-1) != null) {

                    LogUtils.v("tag_info", "selected item position " + position);
                    eventBus.post(new GetOrderEvent(1006L, GallezaApp.getUserDataManager().getToken(), orderHistoryItemList.get(position-1)));
                }
            }
        }
    };

    /**
     * While offline, row taps are disabled so no order request is posted; calls made before the
     * list view exists are ignored.
     */
    @Override
    public void isConnected(boolean isConnected) {
        if (orderHistoryListView == null) {
            return;
        }
        if (isConnected) {
            orderHistoryListView.setOnItemClickListener(onItemClickListener);
        } else {
            orderHistoryListView.setOnItemClickListener(null);

        }
    }

}
