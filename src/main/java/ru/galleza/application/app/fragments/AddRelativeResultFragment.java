/*
 * Lets the user attach an existing result by INZ, surname, first name and birth date. Tapping or
 * focusing the date fields opens a shared picker that fills them. addResult disables the button,
 * shows the progress bar, validates the input, builds a birth date string and posts
 * OnAddResultEvent. Three Otto subscribers handle the reply, and each one re-enables the button
 * and hides the progress bar. API errors become localized toasts, transport errors are toasted,
 * and success toasts by result kind, flags the result list for refresh and pops the fragment.
 */
package ru.galleza.application.app.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import ru.galleza.application.services.http.RequestCodesConstants;
import ru.galleza.application.services.http.error_events.ApiErrorEvent;
import ru.galleza.application.services.http.events.error.RetrofitErrorEvent;
import ru.galleza.application.services.http.events.request.OnAddResultEvent;
import ru.galleza.application.services.http.events.respond.ResultAddedEvent;
import ru.galleza.application.statistics.Analytics;
import ru.galleza.application.utils.LogUtils;
import ru.galleza.application.utils.TemporaryValues;

/**
 * Adds an existing lab result to the account by INZ, surname, first name and birth date. Sent as
 * request code ADD_RELATIVE_RESULT_REQUEST.
 */
public class AddRelativeResultFragment extends AbstractAppFragment {

	private Context context;
	private EditText txtINZ;
	private EditText txtFirstName;
	private EditText txtSurname;
	private EditText txtDay;
	private EditText txtMonth;
	private EditText txtYear;
	private Button btnAddOrder;
	private ProgressBar pbRequest;
	private CalendarDatePickerDialogFragment datePickerDialog;
    /**
     * Created with the fragment but only touches the text fields when invoked, which happens after
     * onCreateView has assigned them. No Date is kept, so the text fields are the only record of
     * the chosen date.
     */
    private CalendarDatePickerDialogFragment.OnDateSetListener datePickerListener = new CalendarDatePickerDialogFragment.OnDateSetListener() {
        @Override
        public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
            Calendar cal = Calendar.getInstance();
            cal.set(year, monthOfYear, dayOfMonth);
            txtDay.setText((dayOfMonth < 10 ? "0":"") + Integer.toString(dayOfMonth));
            txtMonth.setText((monthOfYear >= 9 ? "":"0") + Integer.toString(monthOfYear+1));
            txtYear.setText(Integer.toString(year));
        }
    };
    private static final String DATEPICKER = "DATEPICKER";
	/**
	 * Covers taps on an already focused date field, where the focus listener would not fire again.
	 */
	private View.OnClickListener onDateClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			datePickerDialog.show(getActivity().getSupportFragmentManager(), DATEPICKER);
		}
	};

	/**
	 * Opens the picker when a date field gains focus, including by keyboard navigation.
	 */
	private View.OnFocusChangeListener onDateFocusChange = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus) {
				datePickerDialog.show(getActivity().getSupportFragmentManager(), DATEPICKER);
			}
		}
	};

	public static Fragment newInstance() {
		return new AddRelativeResultFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.add_relative_result, container, false);

		context = getActivity();

		txtINZ = (EditText)v.findViewById(R.id.txtINZ);
		txtFirstName = (EditText)v.findViewById(R.id.txtFirstName);
		txtSurname = (EditText)v.findViewById(R.id.txtSurname);

		btnAddOrder = (Button) v.findViewById(R.id.btnAddOrder);
		btnAddOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addResult();
			}
		});
		
		txtDay = (EditText)v.findViewById(R.id.txtDay);
		txtMonth = (EditText)v.findViewById(R.id.txtMonth);
		txtYear = (EditText)v.findViewById(R.id.txtYear);
		
		txtDay.setOnClickListener(onDateClick);
		txtDay.setOnFocusChangeListener(onDateFocusChange);
		txtMonth.setOnClickListener(onDateClick);
		txtMonth.setOnFocusChangeListener(onDateFocusChange);
		txtYear.setOnClickListener(onDateClick);
		txtYear.setOnFocusChangeListener(onDateFocusChange);

		/*
     * Вызываем метод для инициализации DatePickerDialog
     */

		//Настраиваем его
		datePickerDialog = new CalendarDatePickerDialogFragment()
				.setOnDateSetListener(this.datePickerListener)
				.setFirstDayOfWeek(Calendar.MONDAY)
				.setPreselectedDate(1980, 0, 1)
				.setDateRange(null, null)
				.setThemeCustom(R.style.DatePickerDialogStyle);

		pbRequest = (ProgressBar) v.findViewById(R.id.progressBar);
		// Hidden until a request is in flight.
		pbRequest.setVisibility(View.GONE);

		return v;
	}
	
	/**
	 * Each check runs only if the previous ones passed, so strErrorMessage holds the first failure
	 * in this order: INZ, birth date, surname, first name. The button stays disabled only while a
	 * request is posted.
	 */
	public void addResult() {
		btnAddOrder.setEnabled(false);
		pbRequest.setVisibility(View.VISIBLE);

		boolean isValid = true;
		String strINZ = null;
		String strErrorMessage = null;
		strINZ = txtINZ.getText().toString();
		if (strINZ == null || strINZ.isEmpty()) {
			isValid = false;
			strErrorMessage = context.getString(R.string.enter_inz);
		}

		String strBirthDate = null;
		String strSurname = null;
		String strFirstName = null;
        String strFormat = "";
		LogUtils.i("********", "inz = " + strINZ);
		if (isValid) {
			try {
				strFormat = getString(R.string.result_birthday_template);
				// The resource template receives year, month and day as ints, and "T00:00:00Z" is
				// appended. For example, fields "05", "03" and "1980" parse to 5, 3 and 1980, so
				// any zero-padding comes from the template. An empty or non-numeric field throws
				// NumberFormatException, which is reported as a missing birthday.
				strBirthDate = String.format(strFormat,
						Integer.parseInt(txtYear.getText().toString()),
						Integer.parseInt(txtMonth.getText().toString()),
						Integer.parseInt(txtDay.getText().toString()))
						+ "T00:00:00Z";

				LogUtils.i("******","birthdate = " + strBirthDate);

			} catch(NumberFormatException e) {
				isValid = false;
				strBirthDate = null;
				strErrorMessage = context.getString(R.string.enter_birthday);
			}
		}
		
		if (isValid) {
			strSurname = txtSurname.getText().toString();
			// Trimming rejects input that is only whitespace. The INZ check above does not trim.
			if (strSurname == null || strSurname.trim().isEmpty()) {
				isValid = false;
				strErrorMessage = context.getString(R.string.enter_surname);
			}
		}

		if (isValid) {
			strFirstName = txtFirstName.getText().toString();
			if (strFirstName == null || strFirstName.trim().isEmpty()) {
				isValid = false;
				strErrorMessage = context.getString(R.string.enter_first_name);
			}
		}

		if (isValid) {
			OnAddResultEvent event = new OnAddResultEvent(
					RequestCodesConstants.ADD_RELATIVE_RESULT_REQUEST,
					GallezaApp.getUserDataManager().getToken(), strBirthDate,
					strSurname, strFirstName, strINZ);

			// Adds "isownorder" set to "false" to the request's argument map, alongside the values
			// passed to the constructor.
			event.getArguments().put("isownorder", "false");
			eventBus.post(event);

		} else {
			// On a validation failure the UI is restored at once, because no reply event will
			// arrive.
			btnAddOrder.setEnabled(true);
			pbRequest.setVisibility(View.GONE);
			// Every branch that clears isValid also sets strErrorMessage, so it is non-null here.
			if (!strErrorMessage.isEmpty()) {
				Toast.makeText(context, strErrorMessage, Toast.LENGTH_SHORT).show();
			}
		}

	}
	
	@Subscribe
	public void onApiRetrofit(ApiErrorEvent event)
	{
		btnAddOrder.setEnabled(true);
		pbRequest.setVisibility(View.GONE);
		
		// Only ADD_RELATIVE_RESULT_REQUEST produces a message. Other codes just reset the UI.
		int nRequestCode = (int) event.getParentEvent().getRequestCode();
		switch (nRequestCode) {
			case RequestCodesConstants.ADD_RELATIVE_RESULT_REQUEST: {
				String strMessage = "";
				// Known server message strings are mapped to localized text, and any other message
				// becomes "" before the toast. A missing or empty error list gives the generic
				// message that the result was not added.
				if(event.getErrors() != null && event.getErrors().size() > 0) {
					strMessage = ((ApiError) event.getErrors().get(0)).getMessage();
                    if (strMessage.equals("resultnotfound")) {
                        strMessage = context.getString(R.string.result_not_found);
                    } else if (strMessage.equals("resultwasalreadyadded")) {
						strMessage = context.getString(R.string.result_was_already_added);
                    } else if (strMessage.equals("bad date format")) {
						strMessage = context.getString(R.string.error_occured) + context.getString(R.string.wrong_birth_date_format);
                    } else if (strMessage.equals("firstname can`t be empty")) {
						strMessage = context.getString(R.string.error_occured) + context.getString(R.string.enter_first_name);
                    } else if (strMessage.equals("firstname length is incorrect")) {
						strMessage = context.getString(R.string.error_occured) + context.getString(R.string.wrong_first_name_length);
                    } else if (strMessage.equals("lastname length is incorrect")) {
						strMessage = context.getString(R.string.error_occured) + context.getString(R.string.wrong_surname_length);
                    } else {
						strMessage = "";
                    }
				} else {
					strMessage = context.getString(R.string.error_occured) + context.getString(R.string.result_not_added_to_account);
				}
				Toast.makeText(getActivity(),
						strMessage, Toast.LENGTH_LONG).show();
				break;
			}
		}
	}
	
	/**
	 * Not filtered by request code. The exception's message is shown when it is non-empty;
	 * otherwise the generic connection message is used.
	 */
	@Subscribe
	public void onRetrofitError(RetrofitErrorEvent event)
	{
		String strMessage = "";
		if (event.getError() != null) {
			strMessage = event.getError().getMessage();
		}
		
		if (strMessage != null && !strMessage.isEmpty()) {
			Toast.makeText(context, strMessage, Toast.LENGTH_LONG).show();
		}
		else {
			Toast.makeText(context,
					context.getString(R.string.could_not_add_result_to_account) + context.getString(R.string.check_connection_or_try_again), Toast.LENGTH_LONG)
					.show();
		}
		
		btnAddOrder.setEnabled(true);
		pbRequest.setVisibility(View.GONE);
	}
	
	@Subscribe
	public void onAddResult(ResultAddedEvent event)
	{
		// The UI is reset before the request-code check, so any ResultAddedEvent restores the
		// button and progress bar.
		btnAddOrder.setEnabled(true);
		pbRequest.setVisibility(View.GONE);

		if (event.getRequestEvent().getRequestCode() != RequestCodesConstants.ADD_RELATIVE_RESULT_REQUEST)
			return;
		// A null or empty result stops here, leaving the fragment open with no message.
		if (event.getDataSet().getResult() != null && !event.getDataSet().getResult().isEmpty()) {
			String strResult = event.getDataSet().getResult();


			// Logged for any non-empty result, including strings that match none of the branches
			// below. Those strings get no toast but still trigger the refresh and the pop.
			Analytics.logProfileAddResult();

			if (strResult.equals("added")) {
				Toast.makeText(getActivity(), context.getString(R.string.result_added_to_account),
                        Toast.LENGTH_LONG).show();
			}
			else if (strResult.equals("addedemail")) {
				Toast.makeText(getActivity(), context.getString(R.string.result_added_to_account)
						+ context.getString(R.string.history_confirmation_sent_via_email),
						Toast.LENGTH_LONG).show();
			}
			else if (strResult.equals("addedsms")) {
				Toast.makeText(getActivity(), context.getString(R.string.result_added_to_account)
						+ context.getString(R.string.history_confirmation_sent_via_sms),
						Toast.LENGTH_LONG).show();
			}

			// Sets the TemporaryValues refresh flag for the result list before leaving this
			// screen.
			TemporaryValues.setRefreshResultList(true);


			MainActivity activity = (MainActivity) getActivity();
			if (activity != null) {
				// isDestroyed exists only from API 17, so older devices check isFinishing alone.
				// The pop happens only while the activity is still alive.
				if (Build.VERSION.SDK_INT >= 17) {
					if (!activity.isFinishing() && !activity.isDestroyed()) {
						activity.getTabsStackManager().popFragmentFromTab();
					}
				} else {
					if (!activity.isFinishing()) {
						activity.getTabsStackManager().popFragmentFromTab();
					}
				}
			}
		}
	}
	
}
