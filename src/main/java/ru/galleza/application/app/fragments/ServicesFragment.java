/*
 * Two buttons share one listener. The tapped button's id picks CallDoctorFragment or
 * SendQuestionFragment, which is pushed onto the current tab's stack through MainActivity with a
 * matching title.
 */
package ru.galleza.application.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.galleza.application.R;
import ru.galleza.application.app.activities.tabbed.MainActivity;

/**
 * Additional services tab root in cities with the call-a-doctor service: calling a doctor home or
 * asking a doctor a question.
 */
public class ServicesFragment extends AbstractAppFragment {

    public static Fragment newInstance() {
        return new ServicesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_services, container, false);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // Any id other than services_call_doctor opens the question screen.
                boolean callDoctor = button.getId() == R.id.services_call_doctor;
                Fragment fragment = callDoctor ? CallDoctorFragment.newInstance() : SendQuestionFragment.newInstance();
                ((MainActivity) getActivity()).getTabsStackManager().pushFragmentToTab(fragment);
                // This needs the fragment to be hosted by MainActivity, since the push above casts
                // the activity to it.
                getActivity().setTitle(callDoctor ? R.string.scr_call_doctor : R.string.ask_question_to_doctor);
            }
        };
        view.findViewById(R.id.services_call_doctor).setOnClickListener(listener);
        view.findViewById(R.id.services_ask_question).setOnClickListener(listener);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume, so the services title comes back when the user returns
        // from a pushed screen.
        getActivity().setTitle(R.string.services);
    }
}
