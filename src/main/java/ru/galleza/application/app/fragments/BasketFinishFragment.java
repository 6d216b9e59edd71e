/*
 * Shows the order completion screen. It clears the local preorder and, when the login looks like
 * an email address, tells the user where the confirmation goes. After three seconds it drops the
 * test stack in MainActivity and broadcasts HistorySection. While the screen is shown the back key
 * is swallowed and the home button and search are hidden. onStart and onStop hide and then restore
 * the drawer and tabs, and onDestroyView cancels the delayed task.
 */
package ru.galleza.application.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.model.UserSession;
import ru.galleza.application.services.TestPreorderService;

public class BasketFinishFragment extends AbstractAppFragment {

    /**
     * Action of the broadcast that the delayed task sends after dropping the test stack.
     */
    public static final String HistorySection = "ru.galleza.application.History";
	private TestPreorderService testPreorder;
	private final Handler handler = new Handler();
	private Runnable finishTask;

	public static Fragment newInstance() {
		Fragment fragment = new BasketFinishFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment is retained across configuration changes, so the handler and testPreorder
		// stay with the same instance.
		setRetainInstance(true);

		testPreorder = GallezaApp.getPreorderServiceLocal();
		userDataManager = GallezaApp.getUserDataManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.basket_finish_fr, container, false);

		// Hide toolbar shadow
		((MainActivity) getActivity()).setToolbarShadow(0);

		// Hide home/up button
		ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeAsUpIndicator(null);
		((MainActivity) getActivity()).hideSearch();

		TextView contactLabel = (TextView) view.findViewById(R.id.basket_finish_contact_label);
		TextView contactView = (TextView) view.findViewById(R.id.basket_finish_contact);

        UserSession session = settings.getUserSession();
        String userLogin;
        // Shows the login only when it is non-null, non-empty and passes isEmail; otherwise the
        // short description is used with an empty contact view.
        if (session != null && (userLogin = session.getLogin()) != null && !userLogin.isEmpty() && isEmail(userLogin)) {
            contactLabel.setText(R.string.basket_finish_description);
            contactView.setText(userLogin);
        } else {
            contactView.setText("");
            contactLabel.setText(R.string.basket_finish_description_short);
        }

		// Cleared every time the view is created, before the delayed switch away from this screen.
		testPreorder.clear();

        // after 3 seconds drop the test stack and switch to the history tab
        finishTask = new Runnable() {

            @Override
            public void run() {
                ((MainActivity) getActivity()).dropTestStack();

                Intent intent = new Intent(HistorySection);
                getActivity().sendBroadcast(intent);
            }
        };
        handler.postDelayed(finishTask, 3000);


		// Disable back button
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Consumes only ACTION_DOWN of the back key so the screen cannot be left that way;
				// all other keys pass through.
				if (( event.getAction() == KeyEvent.ACTION_DOWN ) && ( keyCode == KeyEvent.KEYCODE_BACK)) {
					return true;
				}
				return false;
			}
		});

		return view;
	}

	/**
	 * Holds indexOf results, not counts, so the check passes when '@' and '.' both occur anywhere
	 * in any order: a.b@c passes and user@host fails.
	 */
	private boolean isEmail(String str) {
		int countA = str.indexOf("@");
		int countB = str.indexOf(".");

		return countA != -1 && countB != -1;
	}

	@Override
	public void onStart() {
		super.onStart();

		getActivity().setTitle(getActivity().getResources().getString(R.string.basket_finish_title));

		// Hide drawer and tabs
		((MainActivity) getActivity()).setDrawerState(false);
		((MainActivity) getActivity()).setupTabsState(false);
	}

	@Override
	public void onStop() {
		super.onStop();

		((MainActivity) getActivity()).setDrawerState(true);
		((MainActivity) getActivity()).setupTabsState(true);
	}

	@Override
	public void onDestroyView() {
		// Cancelled before the view goes, so the task cannot run on a detached fragment where
		// getActivity would return null.
		handler.removeCallbacks(finishTask);
		super.onDestroyView();
	}
}
