/*
 * Collects a new patient's login, surname, name, patronymic, gender and birth date, then posts a
 * create-contact request on the event bus. The three date fields share one date picker: clicking
 * or focusing any of them opens it, and its callback fills all three and stores the chosen date.
 * The save button runs validate, which checks connectivity and required fields before
 * createPatient shows a progress dialog and posts OnCreateContactEvent. Replies arrive through the
 * Otto subscribers: success dismisses the dialog and pops this fragment from the tab stack, while
 * an API error dismisses it and toasts the first error's message.
 */
package ru.galleza.application.app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.customviews.DialogProvider;
import ru.galleza.application.customviews.StyledTextView;
import ru.galleza.application.data.DatabaseHelper;
import ru.galleza.application.model.ApiError;
import ru.galleza.application.model.Gender;
import ru.galleza.application.model.api.CreatePatientBody;
import ru.galleza.application.model.api.profile.OwnerData;
import ru.galleza.application.services.http.error_events.ApiErrorEvent;
import ru.galleza.application.services.http.events.request.OnCreateContactEvent;
import ru.galleza.application.services.http.events.respond.AfterCreateContactEvent;
import ru.galleza.application.utils.Common;
import ru.galleza.application.utils.DateUtils;
import ru.galleza.application.utils.Settings;

public class AddPatientFragment extends AbstractAppFragment {

	public static final int SELECT_NEW_PATIENT_EVENT_ID = 20620;

	private CalendarDatePickerDialogFragment datePickerDialog;
    private CalendarDatePickerDialogFragment.OnDateSetListener datePickerListener;
    private static final String DATEPICKER = "DATEPICKER";
    private OnDateClickListener onDateClickListener;
    private OnDateFocusChangedListener onDateFocusChangedListener;
    
    private Context context;

    private AlertDialog successDialog;
    private ProgressDialog progressDialog;

	private EditText loginField;
	private ImageButton loginInfoButton;
	private EditText nameField;
	private EditText surnameField;
	private EditText patronymicField;
	private EditText dayField;
	private EditText monthField;
	private EditText yearField;
	private AppCompatSpinner sexField;
	private StyledTextView saveButton;
	private List<String> maleList;

	private OwnerData newPatient;
	/**
	 * Defaults to MALE to match spinner position 0, so the value is correct even if the user never
	 * changes the selection.
	 */
	private Gender gender = Gender.MALE;
	/**
	 * Set only by the picker callback, and validate refuses to submit while it is null, so text
	 * typed into the date fields alone is never enough.
	 */
	private Date birthdate = null;

	private Settings settings;

	/**
	 * Opens the picker when a date field gains focus, so reaching a field by keyboard navigation
	 * opens it as well as a tap does.
	 */
	private class OnDateFocusChangedListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus) {
				datePickerDialog.show(getActivity().getSupportFragmentManager(), DATEPICKER);
			}
		}
	}

	/**
	 * Covers taps on a field that already has focus, where the focus listener would not fire
	 * again.
	 */
	private class OnDateClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			datePickerDialog.show(getActivity().getSupportFragmentManager(), DATEPICKER);
		}
	}

    public static Fragment newInstance() {
        return new AddPatientFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		settings = new Settings(getActivity());

        // Keeps this fragment instance across configuration changes, so gender and birthdate
        // survive rotation while onCreateView still rebuilds the views.
        setRetainInstance(true);

        // The title is blanked here and set to the real value in onStart.
        getActivity().setTitle("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.add_patient_fragment, container, false);

		progressDialog = DialogProvider.initProgressDialog(getActivity(), R.string.add_patient_title, R.string.please_wait);

		context = getContext();

		loginField = (EditText) v.findViewById(R.id.patient_login_field);
		loginInfoButton = (ImageButton) v.findViewById(R.id.patient_login_info);
		nameField = (EditText) v.findViewById(R.id.patient_name_field);
		surnameField = (EditText) v.findViewById(R.id.patient_surname_field);
		patronymicField = (EditText) v.findViewById(R.id.patient_patronymic_field);
		dayField = (EditText) v.findViewById(R.id.birth_date_day_field);
		monthField = (EditText) v.findViewById(R.id.birth_date_month_field);
		yearField = (EditText) v.findViewById(R.id.birth_date_year_field);
		sexField = (AppCompatSpinner) v.findViewById(R.id.sex_spinner);
		saveButton = (StyledTextView) v.findViewById(R.id.save_button);

		// The list order fixes the spinner positions: index 0 is male and index 1 is female, which
		// onItemSelected maps back to Gender.
		maleList = new ArrayList<>();
		maleList.add(getActivity().getResources().getString(R.string.male));
		maleList.add(getActivity().getResources().getString(R.string.female));

		newPatient = new OwnerData();
		ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, maleList);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

		sexField.setAdapter(adapter);
		sexField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					gender = Gender.MALE;
				} else if (position == 1) {
					gender = Gender.FEMALE;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		loginInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder adb = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

				adb.setMessage(Common.getColoredHtmlString(R.string.login_info, AddPatientFragment.this.getContext()));
				adb.setPositiveButton(Common.getColoredHtmlString(R.string.close, AddPatientFragment.this.getContext()),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						});
				adb.show();
			}
		});

		onDateClickListener = new OnDateClickListener();
		onDateFocusChangedListener = new OnDateFocusChangedListener();
		dayField.setOnClickListener(onDateClickListener);
		dayField.setOnFocusChangeListener(onDateFocusChangedListener);
		monthField.setOnClickListener(onDateClickListener);
		monthField.setOnFocusChangeListener(onDateFocusChangedListener);
		yearField.setOnClickListener(onDateClickListener);
		yearField.setOnFocusChangeListener(onDateFocusChangedListener);

		/*
     * Вызываем метод для инициализации DatePickerDialog
     */
		datePickerListener = new CalendarDatePickerDialogFragment.OnDateSetListener() {
			@Override
			public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
				// getInstance starts from the current moment, and set only overwrites year, month
				// and day, so birthdate keeps the current time of day.
				Calendar cal = Calendar.getInstance();

				cal.set(year, monthOfYear, dayOfMonth);

				// Zero-pads the day to two digits, for example 5 becomes "05" and 12 stays "12".
				dayField.setText((dayOfMonth < 10 ? "0":"") + Integer.toString(dayOfMonth));
				// monthOfYear is zero-based: March arrives as 2, which is below 9, so the result
				// is "0" plus 3, giving "03"; October arrives as 9 and gives "10".
				monthField.setText((monthOfYear >= 9 ? "":"0") + Integer.toString(monthOfYear + 1));
				yearField.setText(Integer.toString(year));

				birthdate = cal.getTime();
				// The same date also goes into newPatient, but createPatient reads the birthdate
				// field, not newPatient.
				newPatient.setBirthDate(cal.getTime());
			}
		};

		//Настраиваем его
		datePickerDialog = new CalendarDatePickerDialogFragment()
				.setOnDateSetListener(datePickerListener)
				.setFirstDayOfWeek(Calendar.MONDAY)
				.setPreselectedDate(1980, 0, 1)
				.setDateRange(null, null)
				.setThemeCustom(R.style.DatePickerDialogStyle);

		// Saving does not create the patient directly; validate decides whether createPatient
		// runs.
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validate();
			}
		});

        return v;
     }

	@Override
     public void onResume() {
		super.onResume();
		// Called for its side effect: checkVisibility locks private data on the activity when user
		// data is unavailable. The returned value is not used.
		if (checkVisibility()) ;
     }

	@Override
	public void onStart() {
		super.onStart();
		getActivity().setTitle(getActivity().getResources().getString(R.string.add_patient_title));
	}

	@Override
     public void onStop() {
		super.onStop();
		// On leaving, the title is switched to the basket title string.
		getActivity().setTitle(getActivity().getResources().getString(R.string.basket_title));
     }

	/**
	 * Offline, no field is checked and one combined message is shown. Online, the checks run in
	 * order (login, surname, name, birth date), and only the first failure is toasted. Patronymic
	 * is optional and gender is never checked. The keyboard is hidden whether or not the checks
	 * pass.
	 */
	void validate() {
		if(Common.isConnectedToInternet(getContext())) {
			String login = "";
			String surname = "";
			String name = "";
			String patronymic = "";

			// A missing view leaves its value as "", so it is reported as an empty required field
			// rather than causing a crash.
			if (loginField != null) {
				login = loginField.getText().toString();
			}
			if (surnameField != null) {
				surname = surnameField.getText().toString();
			}
			if (nameField != null) {
				name = nameField.getText().toString();
			}
			if (patronymicField != null) {
				patronymic = patronymicField.getText().toString();
			}
			if(login.isEmpty()) {
				Toast.makeText(context, R.string.register_no_login, Toast.LENGTH_SHORT).show();
			} else if(surname.isEmpty()) {
				Toast.makeText(context, R.string.create_contact_lastname, Toast.LENGTH_SHORT).show();
			} else if(name.isEmpty()) {
				Toast.makeText(context, R.string.create_contact_name, Toast.LENGTH_SHORT).show();
			} else if (birthdate == null){
				Toast.makeText(context, R.string.create_contact_birthday, Toast.LENGTH_SHORT).show();
			} else {
				createPatient(login, surname, name, patronymic);
			}
			hideKeyboard(saveButton);
		} else {
			Toast.makeText(context, context.getString(R.string.could_not_create_account)
					+ context.getString(R.string.no_connection),Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Formats the birth date for the server, takes the city GUID from the city stored in settings,
	 * and posts the request with a fixed request code, the current preorder order id and the
	 * country's loyalty code.
	 */
	private void createPatient(String login, String surname, String name, String patronymic) {
		showProgress();
		String frmDate = DateUtils.formatBirthDateForServer(birthdate);
		String reqGuid = Common.fetchCityById(settings.getCityId(), settings.getCountryEnum(), DatabaseHelper.getInstance()).getGuid();
		CreatePatientBody body = new CreatePatientBody(login, surname, name, patronymic, gender, frmDate, reqGuid);

		eventBus.post(new OnCreateContactEvent(
				70613L, body, GallezaApp.getPreorderServiceLocal().getOrderId(), settings.getCountryEnum().getCountryLoyaltyCode()));
	}

	/**
	 * Not filtered by request code, so any AfterCreateContactEvent delivered while this fragment
	 * is subscribed closes the dialog and pops the fragment.
	 */
	@Subscribe
	public void afterCreateContactEvent(AfterCreateContactEvent event) {
		dismissProgress();
		((MainActivity) getActivity()).getTabsStackManager().popFragmentFromTab();
	}

	/**
	 * The isShowing guard stops a second save from showing the dialog twice.
	 */
	private void showProgress() {
		if(progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	private void dismissProgress() {
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Only the first error in the event is shown. The private overload below turns its message
	 * into a short toast.
	 */
	@Subscribe
	@Override
	public void onError(ApiErrorEvent event) {
		dismissProgress();
		onError(((ApiError) event.getErrors().get(0)).getMessage());
	}

	private void onError(String errorText) {
		Toast.makeText(getActivity(), errorText, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Clears focus from the currently focused view, then hides the soft keyboard using the window
	 * token of the given view.
	 */
	private void hideKeyboard(View view) {
		View v = getActivity().getCurrentFocus();
		if (v != null) {
			v.clearFocus();
		}
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Returns true after locking private data when the user data manager reports unavailability,
	 * and false otherwise.
	 */
	public boolean checkVisibility() {
		if(!userDataManager.checkAvaliability()) {
			((MainActivity) getActivity()).lockPrivateDate();
			return true;
		}
		return false;

	}
}
