/*
 * Shows a form that attaches a result to the user's account by INZ barcode, birth date, surname
 * and first name. When a reqId argument is present, it posts a user-data request on the event bus,
 * fills the names and date from ShortResultDataShownEvent, and locks the date fields. Without a
 * reqId, the date fields open a calendar picker instead. addResult validates the input and posts
 * OnAddResultEvent; Otto @Subscribe handlers then process the success, API-error and network-error
 * replies, and each restores the button and hides the progress bar. On success it flags the result
 * list for refresh and pops itself from MainActivity's tab stack.
 */
package ru.galleza.application.app.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.squareup.otto.Subscribe;

import java.util.Calendar;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.model.ApiError;
import ru.galleza.application.model.api.ResultShowShort;
import ru.galleza.application.services.http.RequestCodesConstants;
import ru.galleza.application.services.http.error_events.ApiErrorEvent;
import ru.galleza.application.services.http.events.error.RetrofitErrorEvent;
import ru.galleza.application.services.http.events.request.OnAddResultEvent;
import ru.galleza.application.services.http.events.request.OnGetUserData;
import ru.galleza.application.services.http.events.request.ShortResultDataShownEvent;
import ru.galleza.application.services.http.events.respond.ResultAddedEvent;
import ru.galleza.application.statistics.Analytics;
import ru.galleza.application.utils.LogUtils;
import ru.galleza.application.utils.TemporaryValues;

public class AddMyResultFragment extends AbstractAppFragment {

    /**
     * Fragment tag used each time the date picker dialog is shown.
     */
    private static final String DATEPICKER = "DATEPICKER";

    /**
     * Set from getActivity() in onCreateView and used afterwards for string lookups and toasts.
     */
    private Context context;

    private EditText txtINZ;
    private EditText txtSurname;
    private EditText txtFirstName;

    private EditText txtDay;
    private EditText txtMonth;
    private EditText txtYear;

    private Button btnAddOrder;
    /**
     * Read from the arguments; a non-null value switches the form into prefill mode in
     * getUserData.
     */
    private String reqId;
    private ProgressBar pbRequest;
    private CalendarDatePickerDialogFragment datePickerDialog;

    /**
     * reqId may be null, which gives the mode with manual date entry through the picker.
     */
    public static Fragment newInstance(String reqId) {
        Bundle args = new Bundle();
        args.putString("reqId", reqId);
        Fragment fragment = new AddMyResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.add_my_result, container, false);

        context = getActivity();

        txtINZ = (EditText) view.findViewById(R.id.txtINZ);

        txtFirstName = (EditText) view.findViewById(R.id.txtFirstName);
        txtSurname = (EditText) view.findViewById(R.id.txtSurname);

        this.btnAddOrder = (Button) view.findViewById(R.id.btnAddOrder);

        btnAddOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addResult();
            }
        });

        txtDay = (EditText) view.findViewById(R.id.txtDay);
        txtMonth = (EditText) view.findViewById(R.id.txtMonth);
        txtYear = (EditText) view.findViewById(R.id.txtYear);

        // getUserData reads reqId and the date fields, so it runs only after both have been bound.
        reqId = getArguments().getString("reqId");

        getUserData();


        pbRequest = (ProgressBar) view.findViewById(R.id.progressBar);
        pbRequest.setVisibility(View.GONE);

        return view;
    }

    /**
     * Hides the soft keyboard only when some view holds focus, since the window token comes from
     * that view.
     */
    @Override
    public void onStop() {
        super.onStop();
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getActivity().getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * In prefill mode the picker is never built and no date listeners are attached, so the
     * disabled date fields are filled only by onUserData. Otherwise the picker preselects 1
     * January 1980, because Calendar months count from 0.
     */
    private void getUserData() {
        if (this.reqId != null) {
            txtDay.setEnabled(false);
            txtMonth.setEnabled(false);
            txtYear.setEnabled(false);
            OnGetUserData e = new OnGetUserData(RequestCodesConstants.SHOW_INZ_REQUEST, GallezaApp.getUserDataManager().getToken(), this.reqId);
            eventBus.post(e);
        } else {
            txtDay.setOnClickListener(onDateClick);
            txtDay.setOnFocusChangeListener(onDateFocusChange);
            txtMonth.setOnClickListener(onDateClick);
            txtMonth.setOnFocusChangeListener(onDateFocusChange);
            txtYear.setOnClickListener(onDateClick);
            txtYear.setOnFocusChangeListener(onDateFocusChange);
            datePickerDialog = new CalendarDatePickerDialogFragment()
                    .setOnDateSetListener(datePickerListener)
                    .setFirstDayOfWeek(Calendar.MONDAY)
                    .setPreselectedDate(1980, 0, 1)
                    .setDateRange(null, null)
                    .setThemeCustom(R.style.DatePickerDialogStyle);
        }
    }

    /**
     * Opens the same dialog instance under the DATEPICKER tag; it exists only in the mode without
     * a reqId.
     */
    private View.OnClickListener onDateClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            datePickerDialog
                    .show(getActivity().getSupportFragmentManager(), DATEPICKER);
        }
    };

    /**
     * Also opens the picker when a date field gains focus, not only when it is clicked.
     */
    private View.OnFocusChangeListener onDateFocusChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                datePickerDialog
                        .show(getActivity().getSupportFragmentManager(), DATEPICKER);
            }
        }
    };

    /**
     * Day and month are zero-padded to two digits, and the month is shifted from zero-based to
     * one-based. For example, selectedMonth 2 becomes "03", 9 becomes "10", and day 5 becomes
     * "05".
     */
    private CalendarDatePickerDialogFragment.OnDateSetListener datePickerListener = new CalendarDatePickerDialogFragment.OnDateSetListener() {
        @Override
        public void onDateSet(CalendarDatePickerDialogFragment dialog, int selectedYear, int selectedMonth, int selectedDay) {
            Calendar now = Calendar.getInstance();
            now.set(selectedYear, selectedMonth, selectedDay);
            txtDay.setText((selectedDay < 10 ? "0" : "") + Integer.toString(selectedDay));
            txtMonth.setText((selectedMonth >= 9 ? "" : "0") + Integer.toString(selectedMonth + 1));
            txtYear.setText(Integer.toString(selectedYear));
        }
    };

    @Subscribe
    public void onUserData(ShortResultDataShownEvent event) {
        ResultShowShort user = event.getDataSet();
        if (user.getBirthdate() != null) {
            txtDay.setText(user.getBirthdate().substring(6, 8));
            txtMonth.setText(user.getBirthdate().substring(4, 6));
            txtYear.setText(user.getBirthdate().substring(0, 4));
        }

        txtSurname.setText(user.getSurname() == null ? "" : user.getSurname());
        txtFirstName.setText(user.getFirstName() == null ? "" : user.getFirstName());
    }

    /**
     * Disables the button and shows progress before validating, and restores both if validation
     * fails. Checks run in order (barcode, then birth date, then surname), and only the first
     * failure's message is kept. The first name is not checked.
     */
    private void addResult() {

        btnAddOrder.setEnabled(false);
        pbRequest.setVisibility(View.VISIBLE);

        String barcode = txtINZ.getText().toString();
        boolean fValid = !barcode.isEmpty();
        LogUtils.i("********", "inz = " + barcode);
        String birthDate = null;
        String firstName = null;
        String lastName = null;

        String err = null;

        if (!fValid) {
            err = context.getString(R.string.enter_inz);
        }

        if (fValid) {
            try {

                // An empty or non-numeric date field throws NumberFormatException, which turns
                // into the enter_birthday message. For example, "05", "03" and "1990" pass the
                // ints 1990, 3 and 5 to the template before the time suffix is appended.
                birthDate = String.format(getString(R.string.result_birthday_template),
                        Integer.parseInt(txtYear.getText().toString()),
                        Integer.parseInt(txtMonth.getText().toString()),
                        Integer.parseInt(txtDay.getText().toString())) + "T00:00:00Z";

                LogUtils.i("******", "birthdate = " + birthDate);
            } catch (NumberFormatException ne) {
                fValid = false;
            }

            if (!fValid) err = context.getString(R.string.enter_birthday);
        }

        if (fValid) {

            firstName = txtFirstName.getText().toString();

            if (fValid) {
                lastName = txtSurname.getText().toString();
                if (lastName.trim().isEmpty()) {
                    fValid = false;
                    err = context.getString(R.string.enter_surname);
                }
            }
        }

        if (fValid) {
            OnAddResultEvent e = new OnAddResultEvent(RequestCodesConstants.ADD_RESULT_REQUEST, GallezaApp.getUserDataManager().getToken(),
                    birthDate, lastName, firstName, barcode);
            // Marks the request as the user's own order through its argument map before posting.
            e.getArguments().put("isownorder", "true");
            eventBus.post(e);
        } else {
            btnAddOrder.setEnabled(true);
            pbRequest.setVisibility(View.GONE);
            // err is always set whenever fValid is false here, because each failing check assigns
            // it.
            if (!err.isEmpty()) {
                Toast.makeText(context, err, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Subscribe
    public void onApiRetrofit(ApiErrorEvent event) {

        btnAddOrder.setEnabled(true);
        pbRequest.setVisibility(View.GONE);

        // The request code separates add (ADD_RESULT_REQUEST) from prefill (SHOW_INZ_REQUEST).
        // Other codes show nothing, but the button has already been re-enabled.
        int requestCode = (int) event.getParentEvent().getRequestCode();
        switch (requestCode) {
            case RequestCodesConstants.ADD_RESULT_REQUEST:
                String err = "";
                // Known server messages map to localized text. An unrecognised message leaves err
                // empty, and that empty text is still toasted; an empty error list gives a generic
                // not-added message.
                if (event.getErrors() != null && event.getErrors().size() > 0) {
                    err = ((ApiError) event.getErrors().get(0)).getMessage();
                    if (err.equals("resultnotfound")) {
                        err = context.getString(R.string.result_not_found);
                    } else if (err.equals("resultwasalreadyadded")) {
                        err = context.getString(R.string.result_was_already_added);
                    } else if (err.equals("bad date format")) {
                        err = context.getString(R.string.error_occured) +
                                context.getString(R.string.wrong_birth_date_format);
                    } else if (err.equals("firstname can`t be empty")) {
                        err = context.getString(R.string.error_occured) +
                                context.getString(R.string.enter_first_name);
                    } else if (err.equals("firstname length is incorrect")) {
                        err = context.getString(R.string.error_occured) +
                                context.getString(R.string.wrong_first_name_length);
                    } else if (err.equals("lastname length is incorrect")) {
                        err = context.getString(R.string.error_occured) +
                                context.getString(R.string.wrong_surname_length);
                    } else {
                        err = "";
                    }
                } else {
                    err = context.getString(R.string.error_occured) +
                            context.getString(R.string.result_not_added_to_account);
                }
                Toast.makeText(getActivity(), err, Toast.LENGTH_LONG).show();
                break;
            // Failure of the prefill request only tells the user that their data is unknown; the
            // fields stay as they are.
            case RequestCodesConstants.SHOW_INZ_REQUEST:
                String errm = context.getString(R.string.your_data_unknown);
                Toast.makeText(context, errm, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onRetrofitError(RetrofitErrorEvent event) {

        String message = event.getError() == null ? "" : event.getError().getMessage();
        if (message != null && !message.isEmpty()) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } else {
            String err = context.getString(R.string.your_data_unknown);
            Toast.makeText(context, err, Toast.LENGTH_LONG).show();
        }
        btnAddOrder.setEnabled(true);
        pbRequest.setVisibility(View.GONE);
    }

    @Subscribe
    public void onAddResult(ResultAddedEvent event) {

        btnAddOrder.setEnabled(true);
        pbRequest.setVisibility(View.GONE);

        String text = event.getDataSet().getResult();

        if (text == null || text.isEmpty()) {
            Toast.makeText(getActivity(), context.getString(R.string.add_result_check_data), Toast.LENGTH_LONG).show();
        } else {

            Analytics.logProfileAddResult();

            if (text.equals("added")) {

                Toast.makeText(getActivity(), context.getString(R.string.result_added_to_account), Toast.LENGTH_LONG).show();
            } else if (text.equals("addedemail")) {

                Toast.makeText(getActivity(),
                        context.getString(R.string.result_added_to_account) +
                                context.getString(R.string.history_confirmation_sent_via_email),
                        Toast.LENGTH_LONG).show();
            } else if (text.equals("addedsms")) {

                Toast.makeText(getActivity(),
                        context.getString(R.string.result_added_to_account) +
                                context.getString(R.string.history_confirmation_sent_via_sms),
                        Toast.LENGTH_LONG).show();
            }

            TemporaryValues.setRefreshResultList(true);
            // The cast assumes the fragment is hosted by MainActivity; a null activity skips the
            // title reset and the pop.
            MainActivity a = (MainActivity) getActivity();
            if (a != null) {
                a.setTitle(null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // In version 17+(Jelly Bean) activity has a lifecycle state "destroyed"
                    if (!a.isFinishing() && !a.isDestroyed())
                        a.getTabsStackManager().popFragmentFromTab();
                } else {
                    if (!a.isFinishing())
                        a.getTabsStackManager().popFragmentFromTab();
                }
            }
        }
    }
}
