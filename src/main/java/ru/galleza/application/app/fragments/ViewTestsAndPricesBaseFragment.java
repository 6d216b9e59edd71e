/*
 * Three tabs in tests_container: by group, by profile and alphabetical. newInstance stores the vnd
 * flag in the arguments, and createTab hands each new list screen a copy, which
 * AbstractAppListFragment reads as its mode. Taps are logged per tab, and the title is reset on
 * each resume.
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
 * Tests tab root: tests and prices by group, by profile and alphabetically. With vnd it lists the
 * tests of the call-a-doctor service.
 */
public class ViewTestsAndPricesBaseFragment extends AbstractTabsFragment {

    public static Fragment newInstance() {
        // The no-argument form gives the ordinary tests mode, with vnd false.
        return newInstance(false);
    }

    public static Fragment newInstance(boolean vnd) {
        Bundle args = new Bundle();
        args.putBoolean("vnd", vnd);
        Fragment fragment = new ViewTestsAndPricesBaseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_tests_and_prices_base, container, false);
        initTabs(view.findViewById(R.id.tests_groups_tab), view.findViewById(R.id.tests_profiles_tab),
                view.findViewById(R.id.tests_alphabet_tab));
        return view;
    }

    @Override
    protected void onTabClicked(int index) {
        switch (index) {
            case 0:
                Analytics.logAnalysisPriceCategory();
                break;
            case 1:
                Analytics.logAnalysisPriceProfile();
                break;
            // Any index other than 0 and 1 logs the alphabetical tab.
            default:
                Analytics.logAnalysisPriceAlpha();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume so it returns after a pushed screen is left; vnd does
        // not change it.
        getActivity().setTitle(R.string.analyses_and_prices);
    }

    @Override
    protected int getContainerId() {
        return R.id.tests_container;
    }

    @Override
    protected Fragment createTab(int index) {
        Fragment fragment;
        if (index == 0)
            fragment = new ViewTestsAndPricesInGroupsFragment();
        else if (index == 1)
            fragment = new ViewTestsAndPricesInProfilesFragment();
        else
            fragment = new ViewTestsAndPricesInAlvabetFragment();
        // Copying gives each tab its own Bundle. Without these arguments the list screen would
        // fall back to vnd false.
        fragment.setArguments(new Bundle(getArguments()));
        return fragment;
    }
}
