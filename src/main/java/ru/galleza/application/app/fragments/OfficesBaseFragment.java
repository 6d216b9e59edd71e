/*
 * Three tabs share one Bundle of flags. newInstance stores askFavorite, changeFavorite and
 * fromHistory, and createTab gives each new office screen a copy, so all three screens see the
 * same mode. askFavorite also hides the city tab and changes the title, and each tab tap is logged
 * to Analytics.
 */
package ru.galleza.application.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.galleza.application.R;
import ru.galleza.application.statistics.Analytics;

/**
 * Offices tab root and office chooser: offices by distance, the city list and the map. The flags
 * go on to the office screens: askFavorite lets the user choose an office (the city list is then
 * left out), changeFavorite stores it as the favourite one, fromHistory continues an order from the
 * history.
 */
public class OfficesBaseFragment extends AbstractTabsFragment {

    private static final String ASK_FAVORITE = "ASK_FAVORITE";
    private static final String CHANGE_FAVORITE = "CHANGE_FAVORITE";
    private static final String FROM_HISTORY = "FROM_HISTORY";

    public static Fragment newInstance() {
        // The plain tab root: no choosing, no favourite change and not from history.
        return newInstance(false, false, false);
    }

    public static Fragment newInstance(boolean askFavorite, boolean changeFavorite) {
        return newInstance(askFavorite, changeFavorite, false);
    }

    public static Fragment newInstance(boolean askFavorite, boolean changeFavorite, boolean fromHistory) {
        Bundle args = new Bundle();
        args.putBoolean(ASK_FAVORITE, askFavorite);
        args.putBoolean(CHANGE_FAVORITE, changeFavorite);
        args.putBoolean(FROM_HISTORY, fromHistory);
        Fragment fragment = new OfficesBaseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offices_base, container, false);
        View citiesTab = view.findViewById(R.id.offices_cities_tab);
        initTabs(view.findViewById(R.id.offices_distance_tab), citiesTab, view.findViewById(R.id.offices_map_tab));
        // Hiding the tab leaves the indexes as they are: distance stays 0 and map stays 2, so
        // createTab needs no change.
        if (isAskFavorite())
            citiesTab.setVisibility(View.GONE);
        return view;
    }

    @Override
    protected void onTabClicked(int index) {
        switch (index) {
            case 0:
                Analytics.logAnalysisPriceDistance();
                break;
            case 1:
                Analytics.logAnalysisPriceCities();
                break;
            // Any index other than 0 and 1 logs the map tab.
            default:
                Analytics.logAnalysisPriceMap();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume, so returning from a child screen restores it.
        getActivity().setTitle(isAskFavorite() ? R.string.choose_addres_title : R.string.addresses_and_services);
    }

    private boolean isAskFavorite() {
        // Relies on the arguments from newInstance; the default false applies only if the key is
        // missing.
        return getArguments().getBoolean(ASK_FAVORITE, false);
    }

    @Override
    protected int getContainerId() {
        return R.id.offices_container;
    }

    @Override
    protected Fragment createTab(int index) {
        Fragment fragment;
        if (index == 0)
            fragment = new ViewOfficesByDistanceFragment();
        else if (index == 1)
            fragment = new ViewOfficesAsListFragment();
        else
            fragment = new ViewOfficesInMapFragment();
        // A copy is passed, not the same Bundle, so a child screen changing its arguments does not
        // alter the flags of this fragment or of its other tabs.
        fragment.setArguments(new Bundle(getArguments()));
        return fragment;
    }
}
