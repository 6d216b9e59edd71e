/*
 * Lets the user confirm the email or phone contact of their loyalty card through a
 * request-and-response exchange on the Otto event bus. The loyalty response arrives as a JSON
 * string in the fragment arguments, and onCreateView parses it back. onCreateView then fills the
 * spinner with the card's contacts and wires the affirm button, which posts an
 * OnLoyaltyConfirmEvent. onLoyaltyConfirmResponse handles the answer. An ENTER_CODE answer reveals
 * the SMS field, so the next press also sends the code. The selected position and whether the SMS
 * field is visible are written to TemporaryValues on save and read back when the view is rebuilt.
 */
package ru.galleza.application.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.gson.GsonUtilities;
import ru.galleza.application.model.api.loyalty.LoyaltyCardModel;
import ru.galleza.application.model.api.loyalty.LoyaltyProgramResponse;
import ru.galleza.application.services.http.events.LoyaltyUpdateEvent;
import ru.galleza.application.services.http.events.request.OnLoyaltyConfirmEvent;
import ru.galleza.application.services.http.events.respond.LoyaltyConfirmResponseEvent;
import ru.galleza.application.statistics.Analytics;
import ru.galleza.application.utils.TemporaryValues;

public class LoyaltyProgramConfirmFragment extends AbstractAppFragment {

    /**
     * Argument key under which newInstance stores the serialized response and onCreateView reads
     * it back.
     */
    private static final String LOYALTY_PROGRAM_RESPONSE_KEY = "loyalty_program_response";

    private LoyaltyProgramResponse loyaltyProgramResponse;
    private EditText smsCode;
    /**
     * Index of the last selected spinner item, kept current by the selection listener and saved in
     * onSaveInstanceState.
     */
    private int spinnerPosition;
    /**
     * Tracks whether smsCode is visible, so that a rebuilt view can show the code field again for
     * a phone contact.
     */
    private boolean showSms = false;

    /**
     * The response is turned into a JSON string here because a Bundle cannot hold the model object
     * directly.
     */
    public static Fragment newInstance(LoyaltyProgramResponse loyaltyProgramResponse) {
        LoyaltyProgramConfirmFragment fragment = new LoyaltyProgramConfirmFragment();

        Bundle bundle = new Bundle();
        bundle.putString(LOYALTY_PROGRAM_RESPONSE_KEY, GsonUtilities.serialize(loyaltyProgramResponse));

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.loyalty_program_confirm, container, false);

        final AppCompatSpinner spinner = (AppCompatSpinner) layout.findViewById(R.id.confirm_email_spinner);
        View affirmButton = layout.findViewById(R.id.affirm_button);
        smsCode = (EditText) layout.findViewById(R.id.sms_code);

        // If the response cannot be read back, the fragment pops itself off the current tab and
        // returns the bare layout, with no listeners wired.
        loyaltyProgramResponse = GsonUtilities.deserialize(getArguments().getString(LOYALTY_PROGRAM_RESPONSE_KEY, null), LoyaltyProgramResponse.class);

        if (loyaltyProgramResponse == null) {
            ((MainActivity) getActivity()).getTabsStackManager().popFragmentFromTab();
            return layout;
        }

        // Holds at most two entries, email first and then phone, so index 0 is the email whenever
        // both are present.
        final ArrayList<ConfirmData> confirmDatas = new ArrayList<>(2);
        // The card model is used without a null check, so any response that reaches this point
        // must carry one.
        final LoyaltyCardModel loyaltyCardModel = loyaltyProgramResponse.getLoyaltyCardModel();

        if (loyaltyCardModel.getConfirmEmail() != null) {
            confirmDatas.add(new ConfirmData(loyaltyCardModel.getConfirmEmail(), true));
        }

        if (loyaltyCardModel.getConfirmPhone() != null) {
            confirmDatas.add(new ConfirmData(loyaltyCardModel.getConfirmPhone(), false));
        }

        // The adapter renders each item through ConfirmData.toString, so the spinner lists the raw
        // email address or phone number.
        spinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, confirmDatas));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the email hides the code field, but choosing the phone does not show
                // it; the field only appears after an ENTER_CODE response or a restore.
                if (confirmDatas.get(position).isEmail) {
                    smsCode.setVisibility(View.GONE);
                    showSms = false;
                }
                spinnerPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The saved position may come from a list of another size; for example, a saved 1 with
        // only one contact left falls back to 0.
        int restoredPosition = TemporaryValues.getLoyaltyConfirmationPosition();
        if (restoredPosition >= confirmDatas.size()) {
            restoredPosition = 0;
        }
        spinner.setSelection(restoredPosition);
        if (confirmDatas.size() != 0) {
            // The restored position is used as an index into confirmDatas, and falls back to 0 when
            // it is not smaller than its size. With only a phone number, position 0 is the phone,
            // not the email.
            if (confirmDatas.get(restoredPosition).isEmail) {
                smsCode.setVisibility(View.GONE);
                showSms = false;
            } else {
                // For a phone contact, the code field reappears only if it was visible when the
                // state was last saved.
                if (TemporaryValues.isLoyaltyConfirmationShowSms()) {
                    smsCode.setVisibility(View.VISIBLE);
                    showSms = true;
                }
            }
        }

        affirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code stays null while the field is hidden, so email confirmations and the
                // first phone request go out without a code.
                String code = null;
                if (smsCode.getVisibility() == View.VISIBLE) {
                    code = smsCode.getText().toString();
                    if (code.length() == 0) {
                        Toast.makeText(getActivity(), R.string.loyalty_confirm_enter_code_alert, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // This is null only when the spinner has no contacts, and in that case nothing is
                // posted.
                ConfirmData confirmData = (ConfirmData) spinner.getSelectedItem();
                if (confirmData == null) {
                    return;
                }
                Analytics.logEvent("confirm_loyalty");
                // The request carries the user's token, the card's contact id, whether the email
                // was chosen, and the code if one was entered.
                OnLoyaltyConfirmEvent event = new OnLoyaltyConfirmEvent(566L, GallezaApp.getUserDataManager().getToken());
                event.setEmail(confirmData.isEmail);
                event.setContactId(loyaltyCardModel.getContactId());
                event.setCode(code);
                eventBus.post(event);
            }
        });
        return layout;
    }

    /**
     * Called by the Otto bus with the result of the confirm request; statuses not listed in the
     * switch are ignored.
     */
    @Subscribe
    public void onLoyaltyConfirmResponse(LoyaltyConfirmResponseEvent event) {
        switch (event.getResponseStatus()) {
            case SUCCESS:
                // On success, the email case only shows a "mail sent" toast, while the phone case
                // posts a LoyaltyUpdateEvent instead.
                if (event.isEmail()) {
                    Toast.makeText(getActivity(), R.string.loyalty_confirm_mail_sent, Toast.LENGTH_SHORT).show();
                } else {
                    eventBus.post(new LoyaltyUpdateEvent(1213L));
                }
                break;
            case ENTER_CODE:
                // The server asks for a code, so the field is shown and flagged for saving; the
                // next press on the affirm button then sends the typed code.
                smsCode.setVisibility(View.VISIBLE);
                showSms = true;
                break;
            case ERROR_CODE:
                Toast.makeText(getActivity(), R.string.unknown_error_occured, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Spinner item that pairs a contact value with a flag telling whether it is the email (true)
     * or the phone (false).
     */
    private static class ConfirmData {
        String value;
        boolean isEmail;

        public ConfirmData(String value, boolean isEmail) {
            this.value = value;
            this.isEmail = isEmail;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * The values go to TemporaryValues rather than into outState, so onCreateView reads them from
     * there whether or not savedInstanceState is null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TemporaryValues.setLoyaltyConfirmationPosition(spinnerPosition);
        TemporaryValues.setLoyaltyConfirmationShowSms(showSms);
    }
}
