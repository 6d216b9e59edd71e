/*
 * Signs a user in by order number (INZ), birth date and surname, or hands off to Odnoklassniki or
 * VKontakte login through an Authorization helper. The inputs are prefilled from the statically
 * stored InzLoginData, a date picker fills the three date fields, and the login button posts an
 * OnLoginUserViaInzEvent on the event bus. Results come back as bus events. Success persists the
 * inputs to Settings and notifies MainActivity. Either error type hides the progress bar and
 * re-enables the buttons, and for the INZ request code it also shows a message and logs out. The
 * Authorization helper is registered on the bus between onResume and onPause.
 */
package ru.galleza.application.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.squareup.otto.Subscribe;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.activities.RegistrationByUserDataActivity;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.services.http.RequestCodesConstants;
import ru.galleza.application.services.http.error_events.ApiErrorEvent;
import ru.galleza.application.services.http.events.error.RetrofitErrorEvent;
import ru.galleza.application.services.http.events.request.OnLoginUserViaInzEvent;
import ru.galleza.application.services.http.events.respond.UserAuthorizedByInzEvent;
import ru.galleza.application.statistics.Analytics;
import ru.galleza.application.utils.Authorization;
import ru.galleza.application.utils.Common;
import ru.galleza.application.utils.InzLoginData;
import ru.galleza.application.utils.LogUtils;
import ru.galleza.application.utils.Settings;
import ru.galleza.application.utils.TemporaryValues;

public class AuthorizationByInzDataFragment extends AbstractAppFragment {

	private static final String DATEPICKER = "DATEPICKER";
	/**
	 * Same object as _context, cast once so the success handler can call haveLoginViaINZ; the cast
	 * assumes the fragment is hosted by MainActivity.
	 */
	private MainActivity _mainActivity;
	private Context _context;
	private Settings _settings;
	private Authorization _auth;
	private Button _btnLogin;
	private ImageButton _btnOdnoklassniki;
	private ImageButton _btnVkontakte;
	private Button _btnRegister;

	private EditText _txtINZ, _txtDay, _txtMonth, _txtYear, _txtSurname;

	private ProgressBar _pbRequest;
	/**
	 * Snapshot of the submitted inputs, also stored statically so a rebuilt view is prefilled from
	 * it.
	 */
	private InzLoginData _inzLoginData;
	private int _authorizationType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.login2, container, false);

		_context = this.getActivity();
		_mainActivity = (MainActivity) _context;

		_txtINZ = (EditText) view.findViewById(R.id.txtINZ);
		_txtSurname = (EditText) view.findViewById(R.id.txtSurname);
		_btnLogin = (Button) view.findViewById(R.id.buttonLogin);
		_btnOdnoklassniki = (ImageButton) view.findViewById(R.id.buttonLoginOk);
		_btnVkontakte = (ImageButton) view.findViewById(R.id.buttonLoginVk);
		_btnRegister = (Button) view.findViewById(R.id.btnRegister);

		_txtDay = (EditText) view.findViewById(R.id.txtDay);
		_txtMonth = (EditText) view.findViewById(R.id.txtMonth);
		_txtYear = (EditText) view.findViewById(R.id.txtYear);

        // Prefills from the values the login handler last saved with
        // InzLoginData.storeInzLoginData; without this a recreated view starts empty.
        if (InzLoginData.getInzLoginData() != null) {
            _txtINZ.setText(InzLoginData.getInzLoginData().getOrderId());
            _txtDay.setText(InzLoginData.getInzLoginData()
                    .getBirthDay());
            _txtMonth.setText(InzLoginData.getInzLoginData()
                    .getBirthMonth());
            _txtYear.setText(InzLoginData.getInzLoginData()
                    .getBirthYear());
            _txtSurname.setText(InzLoginData.getInzLoginData()
                    .getSurname());
        }

		_txtDay.setOnClickListener(onDateClick);
		_txtDay.setOnFocusChangeListener(onDateFocusChange);

		_txtMonth.setOnClickListener(onDateClick);
		_txtMonth.setOnFocusChangeListener(onDateFocusChange);

		_txtYear.setOnClickListener(onDateClick);
		_txtYear.setOnFocusChangeListener(onDateFocusChange);

		// The preselection of today is replaced just below, either by the stored birth date or by
		// a fixed default.
		Calendar calendar = Calendar.getInstance();
		datePickerDialog = new CalendarDatePickerDialogFragment()
				.setOnDateSetListener(dateDatePickerListener)
				.setFirstDayOfWeek(Calendar.MONDAY)
				.setPreselectedDate(calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE))
				.setDateRange(null, null).setThemeCustom(R.style.DatePickerDialogStyle);

        // The picker counts months from 0, so 1980, 0, 1 opens on 1 January 1980.
        if (InzLoginData.getInzLoginData() == null) {
            datePickerDialog.setPreselectedDate(1980,0,1);
        } else {
            // stored month is 1-based, the picker expects a 0-based month
            try {
                datePickerDialog.setPreselectedDate(Integer.parseInt(InzLoginData
                                .getInzLoginData().getBirthYear()),
                        Integer.parseInt(InzLoginData.getInzLoginData()
                                .getBirthMonth()) - 1,
                        Integer.parseInt(InzLoginData.getInzLoginData()
                                .getBirthDay()));
            } catch (NumberFormatException e) {
                // Any stored part that is not an integer ends up here, so the picker opens on the
                // same default as when nothing is stored.
                datePickerDialog.setPreselectedDate(1980,0,1);
            }
        }

		_settings = new Settings(_context);
		_pbRequest = (ProgressBar) view.findViewById(R.id.progressBar);
		_pbRequest.setVisibility(View.GONE);
        // Created only once the view exists; onActivityResult guards against it still being null.
        _auth = new Authorization((MainActivity) getActivity(), _pbRequest);

        _btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(_btnLogin.getWindowToken(), 0);
                if (validate()) {
                    Map<String, String> map = new HashMap<>();
                    try {
                        map.put("Surname", _txtSurname.getText()
                                .toString());
                    } catch (Exception e) {

                    }
                    map.put("ID", _txtINZ.getText().toString());
                    // Joins day, month and year with dots, so 05, 09 and 1980 give 05.09.1980.
                    map.put("BirthDate", _txtDay.getText().toString() + "."
                            + _txtMonth.getText().toString() + "."
                            + _txtYear.getText().toString());
                    map.put("app", "android-app-v3");

                    // Request code REGISTRATION_BY_INZ_REQUEST is also what onErrorRetrofit and
                    // onApiRetrofit compare against, so all three must change together.
                    OnLoginUserViaInzEvent event = new OnLoginUserViaInzEvent(
                            RequestCodesConstants.REGISTRATION_BY_INZ_REQUEST, map);
                    eventBus.post(event);

                    _inzLoginData = new InzLoginData(_txtINZ.getText()
                            .toString(), _txtDay.getText().toString(),
                            _txtMonth.getText().toString(), _txtYear
                            .getText().toString(), _txtSurname
                            .getText().toString());
                    // Stored before any response arrives, so a rebuilt view shows these values
                    // even if the request then fails.
                    InzLoginData.storeInzLoginData(_inzLoginData);


                    _pbRequest.setVisibility(View.VISIBLE);
                    // The buttons stay disabled until one of the bus subscribers below re-enables
                    // them, which blocks duplicate submissions while a request is pending.
                    enableButtons(false);
                } else {
                    // When validation fails no request is sent, and the user gets the same base
                    // message as when the server rejects the data.
                    Toast.makeText(
                            _context,
                            _context.getString(R.string.could_not_get_analysis_result)
                                    + _context
                                    .getString(R.string.wrong_inz_birthdate_surname),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

		_btnOdnoklassniki.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				odnoklassnikiAuthorizationClick();
			}
		});

		_btnVkontakte.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vkontakteAuthorizationClick();
			}
		});

		_btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				registration();
			}
		});
		return view;
	}

	private void restoreInzData() {
		HashMap<String, String> inzData = _settings.getInzData();
		_txtINZ.setText(inzData.get("inz"));
		_txtSurname.setText(inzData.get("inz_surname"));
		_txtDay.setText(inzData.get("inz_day"));
		_txtMonth.setText(inzData.get("inz_month"));
		_txtYear.setText(inzData.get("inz_year"));
	}

	/**
	 * Checks only that surname, INZ and day are not empty; month and year are normally filled
	 * together with the day by the date picker listener.
	 */
	private boolean validate() {
		return !_txtSurname.getText().toString().isEmpty()
				&& !_txtINZ.getText().toString().isEmpty()
				&& !_txtDay.getText().toString().isEmpty();
	}

	/***
	 * Функция вызывается при успешном получении данных пользователя по заказу
	 * 
	 * @param event
	 */
	@Subscribe
	public void onUserAuthByInz(UserAuthorizedByInzEvent event) {
		// Everything that can throw is wrapped, so the buttons and progress bar are restored after
		// success even if a step fails.
		try {
			Analytics.logAuthByOrder();

			// Persisted to Settings here, but onResume calls clearInzData, so these values last
			// only until the fragment next resumes.
			_settings.setInzData(_txtINZ.getText().toString(), _txtSurname
					.getText().toString(), _txtDay.getText().toString(),
					_txtMonth.getText().toString(), _txtYear.getText()
							.toString());

			_mainActivity.haveLoginViaINZ(_txtINZ.getText().toString());

		} catch (Exception e) {
			e.printStackTrace();
		}

		enableButtons(true);
		_pbRequest.setVisibility(View.GONE);
	}

	@Subscribe
	public void onErrorRetrofit(RetrofitErrorEvent event) {
		_pbRequest.setVisibility(View.GONE);
		enableButtons(true);
		// Only the failure of request REGISTRATION_BY_INZ_REQUEST shows a message and logs out;
		// other failed requests only get the progress bar hidden and the buttons re-enabled.
		if ((int) event.getRequestEvent().getRequestCode() == RequestCodesConstants.REGISTRATION_BY_INZ_REQUEST) {
			Toast.makeText(
					_context,
					_context.getString(R.string.could_not_get_analysis_result)
							+ _context
									.getString(R.string.check_connection_or_try_again),
					Toast.LENGTH_LONG).show();
			userDataManager.logout();
		}
	}

	@Subscribe
	public void onApiRetrofit(ApiErrorEvent event) {
		_pbRequest.setVisibility(View.GONE);
		enableButtons(true);
		// Uses the same request-code filter as onErrorRetrofit, but an API error means the server
		// did answer, so the message points at a wrong INZ, birth date or surname instead of the
		// connection.
		if ((int) event.getParentEvent().getRequestCode() == RequestCodesConstants.REGISTRATION_BY_INZ_REQUEST) {
			Toast.makeText(
					_context,
					_context.getString(R.string.could_not_get_analysis_result)
							+ _context
									.getString(R.string.wrong_inz_birthdate_surname),
					Toast.LENGTH_LONG).show();
			userDataManager.logout();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		LogUtils.i("******", "onActivityResult 1st fragment 2");

		if (_auth != null) {
			_auth.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtils.i("******", "resume 1st fragment 2");
		_auth.onResume();

		// Registered on each resume and unregistered in onPause, so _auth gets bus events only
		// while the fragment is resumed; the two calls must stay paired.
		GallezaApp.getEventBus().register(_auth);

		// Wipes the INZ data that onUserAuthByInz saved; the prefill in onCreateView comes from
		// InzLoginData instead.
		_settings.clearInzData();
	}

	@Override
	public void onPause() {
		super.onPause();

		GallezaApp.getEventBus().unregister(_auth);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LogUtils.i("******", "destroy 1st fragment 2");
		try {
			// Exceptions from the _auth teardown are only printed, so view destruction carries on.
			_auth.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Toggles the INZ login, both social buttons and registration together, so no other flow can
	 * start while a request is pending.
	 */
	private void enableButtons(boolean state) {
		_btnLogin.setEnabled(state);
		_btnOdnoklassniki.setEnabled(state);
		_btnVkontakte.setEnabled(state);
		_btnRegister.setEnabled(state);
	}

	/**
	 * A single dialog instance, built in onCreateView and shown by both date listeners under the
	 * DATEPICKER tag.
	 */
	private CalendarDatePickerDialogFragment datePickerDialog;

	/**
	 * The picker month is 0-based, so month 8 shows as 09; the test month < 9 matches month+1 <
	 * 10, so month 9 shows as 10 with no padding, and day 5 becomes 05.
	 */
	private CalendarDatePickerDialogFragment.OnDateSetListener dateDatePickerListener = new CalendarDatePickerDialogFragment.OnDateSetListener() {
		@Override
		public void onDateSet(CalendarDatePickerDialogFragment dialog,
				int year, int month, int day) {
			Calendar cal = Calendar.getInstance();
			cal.set(year, month, day);
			_txtDay.setText((day < 10 ? "0" : "") + Integer.toString(day));
			_txtMonth.setText((month < 9 ? "0":"") + Integer.toString(month+1));
			_txtYear.setText(Integer.toString(year));
		}
	};

	private View.OnClickListener onDateClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			datePickerDialog.show(getActivity().getSupportFragmentManager(),
					DATEPICKER);
		}
	};

	/**
	 * Opens the picker when a date field gains focus, so a field reached without a tap still goes
	 * through the picker.
	 */
	private View.OnFocusChangeListener onDateFocusChange = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (hasFocus)
				datePickerDialog.show(getActivity().getSupportFragmentManager(),
						DATEPICKER);
		}
	};

	/***
	 * Вызов регистрации пользователя
	 */
	private void registration() {
        startActivity(new Intent(_context, RegistrationByUserDataActivity.class));
    }

	private void odnoklassnikiAuthorizationClick() {
		if (Common.isConnectedToInternet(_context)) {
			// Sets the temporary authorize flag before delegating to _auth; when offline, only a
			// short toast is shown and nothing is started.
			TemporaryValues.setAuthorize(true);
			LogUtils.i("*********", "авторизуем через Одноклассников");
			_auth.odnoklassnikiAuthorization();
		} else {
			Toast.makeText(
					_context,
					_context.getString(R.string.could_not_authorize_in_application_with)
							+ _context.getString(R.string.odnoklassniki)
							+ _context.getString(R.string.no_connection),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void vkontakteAuthorizationClick() {
		// Follows the Odnoklassniki handler, but builds the offline message with the VKontakte
		// name and delegates to vkontakteAuthorization.
		if (Common.isConnectedToInternet(_context)) {
			TemporaryValues.setAuthorize(true);
			LogUtils.i("*********", "авторизуем через ВКонтакте");
			_auth.vkontakteAuthorization();
		} else {
			Toast.makeText(
					_context,
					_context.getString(R.string.could_not_authorize_in_application_with)
							+ _context.getString(R.string.vkontakte)
							+ _context.getString(R.string.no_connection),
					Toast.LENGTH_SHORT).show();
		}
	}
}
