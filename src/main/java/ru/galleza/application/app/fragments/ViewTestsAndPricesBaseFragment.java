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
public class ViewTestsAndPricesBaseFragment extends AbstractAppFragment {

    private View[] tabs;
    private int current;

    public static Fragment newInstance() {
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
        tabs = new View[]{view.findViewById(R.id.tests_groups_tab), view.findViewById(R.id.tests_profiles_tab),
                view.findViewById(R.id.tests_alphabet_tab)};
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View tab) {
                showTab((Integer) tab.getTag());
                switch (current) {
                    case 0:
                        Analytics.logAnalysisPriceCategory();
                        break;
                    case 1:
                        Analytics.logAnalysisPriceProfile();
                        break;
                    default:
                        Analytics.logAnalysisPriceAlpha();
                }
            }
        };
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTag(i);
            tabs[i].setOnClickListener(listener);
        }
        showTab(current);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.analyses_and_prices);
    }

    private void showTab(int index) {
        current = index;
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setAlpha(i == index ? 1f : 0.5f);
        }
        Fragment fragment;
        if (index == 0)
            fragment = new ViewTestsAndPricesInGroupsFragment();
        else if (index == 1)
            fragment = new ViewTestsAndPricesInProfilesFragment();
        else
            fragment = new ViewTestsAndPricesInAlvabetFragment();
        fragment.setArguments(new Bundle(getArguments()));
        getChildFragmentManager().beginTransaction()
                .replace(R.id.tests_container, fragment)
                .commitAllowingStateLoss();
    }
}
