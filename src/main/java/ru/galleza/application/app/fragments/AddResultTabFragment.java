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
public class AddResultTabFragment extends AbstractAppFragment {

    private View[] tabs;
    private int current;

    public static Fragment newInstance() {
        return new AddResultTabFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_result_tab, container, false);
        tabs = new View[]{view.findViewById(R.id.add_my_result_tab), view.findViewById(R.id.add_relative_result_tab)};
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View tab) {
                showTab((Integer) tab.getTag());
            }
        };
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTag(i);
            tabs[i].setOnClickListener(listener);
        }
        showTab(current);
        return view;
    }

    private void showTab(int index) {
        current = index;
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setAlpha(i == index ? 1f : 0.5f);
        }
        Fragment fragment = (index == 0) ? AddMyResultFragment.newInstance(null) : AddRelativeResultFragment.newInstance();
        getChildFragmentManager().beginTransaction()
                .replace(R.id.add_result_container, fragment)
                .commitAllowingStateLoss();
    }
}
