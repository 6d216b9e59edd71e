/*
 * Two tabs in auth_container: sign-in by login and password at index 0 and by order number at
 * index 1. Each tab is rebuilt on every switch.
 */
package ru.galleza.application.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.galleza.application.R;

/**
 * Sign-in screen of the results tab: switches between sign-in by login and password and sign-in
 * by order number. The children start their activities from the activity, so the results
 * MainActivity hands to this fragment are passed on to them.
 */
public class AuthorizationBaseFragment extends AbstractTabsFragment {

    public static Fragment newInstance() {
        return new AuthorizationBaseFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_authorization_base, container, false);
        initTabs(view.findViewById(R.id.auth_by_login_tab), view.findViewById(R.id.auth_by_inz_tab));
        return view;
    }

    @Override
    protected int getContainerId() {
        return R.id.auth_container;
    }

    @Override
    protected Fragment createTab(int index) {
        return (index == 0) ? new AuthorizationByUserDataFragment() : new AuthorizationByInzDataFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to every child whatever its request code, so each child must
        // ignore codes it did not start. Without this forwarding, results for activities the
        // children started would stop at this fragment.
        for (Fragment child : getChildFragmentManager().getFragments()) {
            child.onActivityResult(requestCode, resultCode, data);
        }
    }
}
