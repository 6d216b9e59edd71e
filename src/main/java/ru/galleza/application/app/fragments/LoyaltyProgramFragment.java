/*
 * Shows a loyalty card screen that, on every resume, fills in the user's name from saved settings
 * and posts a loyalty-program request on the event bus, hiding the inner container behind a
 * progress view until an answer arrives. Answers come back through bus subscriptions. A saved
 * loyalty response picks which child fragment (disabled, confirm-contact or card data) replaces
 * the inner container. API and Retrofit errors show a toast and restore the layout, while a
 * network-unavailable event falls back to cached loyalty data if settings hold any. All view
 * fields and settings are assigned in onCreateView, so the handlers depend on it having run first.
 */
package ru.galleza.application.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.activities.BaseActivity;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.customviews.UserCardView;
import ru.galleza.application.model.ApiError;
import ru.galleza.application.model.CardViewMode;
import ru.galleza.application.model.LoyaltyCachedData;
import ru.galleza.application.model.api.ProfileInfo;
import ru.galleza.application.model.api.loyalty.LoyaltyProgramResponse;
import ru.galleza.application.services.http.error_events.ApiErrorEvent;
import ru.galleza.application.services.http.events.LoyaltyUpdateEvent;
import ru.galleza.application.services.http.events.error.NetworkUnavailableEvent;
import ru.galleza.application.services.http.events.error.RetrofitErrorEvent;
import ru.galleza.application.services.http.events.request.OnGetLoyaltyProgram;
import ru.galleza.application.services.http.events.respond.OnLoyaltySavedEvent;
import ru.galleza.application.utils.Settings;
import ru.galleza.application.utils.TemporaryValues;

public class LoyaltyProgramFragment extends AbstractAppFragment {

    private View innerFragmentLayout;
    private UserCardView loyaltyCardView;
    private View progress;
    /**
     * Created in onCreateView and read by initUserSection, sendEvent and the offline handler, so
     * none of them may run before the view exists.
     */
    Settings settings;

    public static Fragment newInstance() {
        return new LoyaltyProgramFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        settings = new Settings(getActivity());
        View rootView = inflater.inflate(R.layout.loyalty_program, container, false);
        loyaltyCardView = (UserCardView) rootView.findViewById(R.id.loyalty_card_view);
        progress = rootView.findViewById(R.id.progress);
        innerFragmentLayout = rootView.findViewById(R.id.inner_fragment_layout);

        loyaltyCardView.setViewMode(CardViewMode.LOYALTY_MODE);

        // The click handler casts the host to MainActivity to open the profile screen, then clears
        // the temporary loyalty values.
        loyaltyCardView.getChangeUserButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).onProfile();
                TemporaryValues.clearLoyalty();
            }
        });

        ((BaseActivity) getActivity()).setToolbarShadow(0);

        return rootView;
    }

    /**
     * Joins first and last name with a space; when no profile is stored, the name text is left
     * unchanged.
     */
    private void initUserSection() {
        ProfileInfo info = settings.getUserProfile();
        if (info != null) {
            String userNameText = info.getFirstName() + " " + info.getLastName();
            loyaltyCardView.getNameTextView().setText(userNameText);
        }
    }

    @Subscribe
    public void onLoyaltyUpdateEvent(LoyaltyUpdateEvent event) {
        sendEvent();
    }

    /**
     * Shows progress and hides the inner container; the response handler or an error handler below
     * reverses this. The request carries id 456, the current user token and the country's loyalty
     * code from settings.
     */
    private void sendEvent() {
        progress.setVisibility(View.VISIBLE);
        innerFragmentLayout.setVisibility(View.GONE);
        eventBus.post(new OnGetLoyaltyProgram(456L, GallezaApp.getUserDataManager().getToken(), settings.getCountryEnum().getCountryLoyaltyCode()));
    }


    @Subscribe
    public void onLoyaltySaved(OnLoyaltySavedEvent event) {
        progress.setVisibility(View.GONE);
        innerFragmentLayout.setVisibility(View.VISIBLE);
        LoyaltyProgramResponse loyaltyProgramResponse = event.getLoyaltyProgramResponse();
        // A missing card model, or one flagged as a request error, only shows a toast, so whatever
        // child fragment was shown before stays in the container.
        if (loyaltyProgramResponse.getLoyaltyCardModel() == null || loyaltyProgramResponse.getLoyaltyCardModel().isRequestError()) {
            Toast.makeText(getActivity(), R.string.loyalty_program_error, Toast.LENGTH_SHORT).show();
        } else if (!loyaltyProgramResponse.isLoyaltyAvailability()) {
            Fragment loyaltyFragment = LoyaltyProgramDisabledFragment.newInstance();
            // commitAllowingStateLoss lets the replace go through even when the event arrives
            // after the state was saved, though that transaction is then not restored.
            getChildFragmentManager().beginTransaction().replace(R.id.inner_fragment_layout, loyaltyFragment).commitAllowingStateLoss();
        } else
        if (!loyaltyProgramResponse.getLoyaltyCardModel().isConfirmCurrentContact()) {
            Fragment loyaltyFragment = LoyaltyProgramConfirmFragment.newInstance(loyaltyProgramResponse);
            getChildFragmentManager().beginTransaction().replace(R.id.inner_fragment_layout, loyaltyFragment).commitAllowingStateLoss();
        } else {
            // With the contact confirmed, a card model without a loyalty card still falls back to
            // the disabled screen; only a present card reaches the data screen.
            if (loyaltyProgramResponse.getLoyaltyCardModel() == null || loyaltyProgramResponse.getLoyaltyCardModel().getLoyaltyCard() == null) {
                Fragment loyaltyFragment = LoyaltyProgramDisabledFragment.newInstance();
                getChildFragmentManager().beginTransaction().replace(R.id.inner_fragment_layout, loyaltyFragment).commitAllowingStateLoss();

            } else {
                Fragment loyaltyFragment = LoyaltyProgramDataFragment.newInstance(loyaltyProgramResponse);
                getChildFragmentManager().beginTransaction().replace(R.id.inner_fragment_layout, loyaltyFragment).commitAllowingStateLoss();
            }
        }


    }



    /**
     * Shared by the error handlers: shows the message, then swaps progress back to content.
     */
    private void onError(String error) {
        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
        progress.setVisibility(View.GONE);
        innerFragmentLayout.setVisibility(View.VISIBLE);
    }

    @Override
    @Subscribe
    public void onError(ApiErrorEvent event) {
        // Only the first error's message is shown; the cast expects the list to hold ApiError
        // items.
        ApiError apiError = (ApiError) event.getErrors().get(0);
        onError(apiError.getMessage());
    }

    @Override
    @Subscribe
    public void onError(RetrofitErrorEvent event) {
        // The error object's toString text is shown to the user as-is.
        onError(event.getError().toString());
    }

    @Override
    @Subscribe
    public void onError(NetworkUnavailableEvent networkUnavailableEvent) {

        // When offline, cached data is shown in the same data fragment instead of an error; the
        // network-unavailable message appears only when nothing is cached.
        LoyaltyCachedData loyaltyCachedData = settings.getLoyaltyCachedData();
        if (loyaltyCachedData != null) {
            progress.setVisibility(View.GONE);
            innerFragmentLayout.setVisibility(View.VISIBLE);
            Fragment loyaltyFragment = LoyaltyProgramDataFragment.newInstance(loyaltyCachedData);
            getChildFragmentManager().beginTransaction().replace(R.id.inner_fragment_layout, loyaltyFragment).commitAllowingStateLoss();
        } else
            onError(getString(R.string.network_unavailable));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The name and the request are refreshed on every resume, so returning from the profile
        // screen reloads the card.
        initUserSection();
        sendEvent();
    }

}
