/*
 * Two tabs in add_result_container: index 0 shows AddMyResultFragment with a null argument and
 * index 1 shows AddRelativeResultFragment. Each tab is rebuilt on every switch.
 */
package ru.galleza.application.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.galleza.application.R;

/**
 * Adds an order's result to the account: the user's own result or a relative's.
 */
public class AddResultTabFragment extends AbstractTabsFragment {

    public static Fragment newInstance() {
        return new AddResultTabFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_result_tab, container, false);
        initTabs(view.findViewById(R.id.add_my_result_tab), view.findViewById(R.id.add_relative_result_tab));
        return view;
    }

    @Override
    protected int getContainerId() {
        return R.id.add_result_container;
    }

    @Override
    protected Fragment createTab(int index) {
        // The order of the views passed to initTabs defines the indexes: the my-result tab is 0
        // and the relative tab is 1.
        return (index == 0) ? AddMyResultFragment.newInstance(null) : AddRelativeResultFragment.newInstance();
    }
}
