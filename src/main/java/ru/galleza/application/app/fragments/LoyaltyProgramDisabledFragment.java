/*
 * Shows the screen used when the loyalty program is unavailable. Its one button opens an info
 * dialog, held by the child fragment manager, with the message that explains what to do when
 * signing in fails.
 */
package ru.galleza.application.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.galleza.application.R;

public class LoyaltyProgramDisabledFragment extends AbstractAppFragment {

    public static Fragment newInstance() {
        return new LoyaltyProgramDisabledFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.loyalty_program_disabled, container, false);

        View cantAuthBtn = layout.findViewById(R.id.cant_auth_button);
        cantAuthBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other loyalty screens, this passes a string resource id and true to
                // InfoDialogFragment.
                InfoDialogFragment.newInstance(R.string.loyalty_disabled_cant_auth_dialog, true).show(getChildFragmentManager(), "InfoDialogFragment");
            }
        });

        return layout;
    }
}
