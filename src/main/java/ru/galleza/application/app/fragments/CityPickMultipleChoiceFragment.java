/*
 * Offers three choices about a suggested city (pick another, save the nearest, or keep the current
 * one) in a dialog hosted by MainActivity, then reports a code to the host when it closes.
 * newInstance fills the arguments, onCreate copies them into fields and removes the host toolbar
 * shadow, and onCreateDialog wires the buttons. Each button or a cancel writes needDbUpdate, and
 * onDismiss passes it to MainActivity.updateDbAndChangeDomain: -1 for another city, 1 for the
 * nearest city or a cancel, 0 for no change.
 */
package ru.galleza.application.app.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.activities.BaseActivity;
import ru.galleza.application.app.activities.CityPickActivity;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.model.Country;
import ru.galleza.application.utils.Common;
import ru.galleza.application.utils.LogUtils;
import ru.galleza.application.utils.Settings;

@Deprecated
public class CityPickMultipleChoiceFragment extends AppCompatDialogFragment {

	public static String TAG = CityPickMultipleChoiceFragment.class.getSimpleName();

	public static final String NEAREST_CITY_ID = "nearestCityId";
	public static final String NEAREST_CITY_NAME = "nearestCityName";
	public static final String MESSAGE_PREFFIX = "messagePreffix" ;
	public static final String COUNTRY = "country" ;
	public static final String NEAREST_CITY_COUNTRY = "nearestCityCountry" ;

	private MainActivity activity;

	private int needDbUpdate;

	private Settings settings;

	private int nearestCityId;
	private String nearestCityName;
	private String mPreffix;
	private String country;
	private String nearestCityCountry;

	public CityPickMultipleChoiceFragment() {
	}

	public static AppCompatDialogFragment newInstance(int nearestCityId, String nearestCityName, String nearestCityCountry) {
		// Reads the saved country through a Settings built on the application context and passes
		// it as the country argument; the prefix is always null in this form.
		return newInstance(nearestCityId, nearestCityName, null, nearestCityCountry, new Settings(GallezaApp.getContext()).getCountry());
	}

	public static AppCompatDialogFragment newInstance(
			int nearestCityId,
			String nearestCityName,
			String preffix,
			String nearestCityCountry,
			String country) {
		Bundle bundle = new Bundle();

		bundle.putInt(NEAREST_CITY_ID, nearestCityId);
		bundle.putString(NEAREST_CITY_NAME, nearestCityName);
		bundle.putString(NEAREST_CITY_COUNTRY, nearestCityCountry);
		bundle.putString(MESSAGE_PREFFIX, preffix);
		bundle.putString(COUNTRY, country);

		AppCompatDialogFragment cityPickFragment = new CityPickMultipleChoiceFragment();

		cityPickFragment.setArguments(bundle);

		return cityPickFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining keeps the fields across configuration changes; onCreate also needs the host to
		// be a BaseActivity, since it casts it to set the toolbar shadow to 0.
		setRetainInstance(true);
		// Читаем аргументы для работы
		this.nearestCityId = this.getArguments().getInt(CityPickMultipleChoiceFragment.NEAREST_CITY_ID);
		this.nearestCityName = getArguments().getString(NEAREST_CITY_NAME);
		this.mPreffix = getArguments().getString(MESSAGE_PREFFIX);
		this.country = getArguments().getString(COUNTRY);
		this.nearestCityCountry = getArguments().getString(NEAREST_CITY_COUNTRY);

		((BaseActivity) getActivity()).setToolbarShadow(0);
	}

	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		try {
			// Only MainActivity is accepted as host; any other activity raises a
			// ClassCastException whose message names it.
			this.activity = (MainActivity) context;
			if (this.activity == null) {
				this.settings = null;
			}
			else {
				this.settings = new Settings(this.activity.getApplicationContext());
			}
		}
		catch (final ClassCastException e) {
			throw new ClassCastException(context.toString() + " Not MainActivity class instance");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// With settings cleared, the nearest-city button saves nothing after detach.
		this.settings = null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Reset on every dialog build so a value from an earlier dialog cannot reach onDismiss.
		this.needDbUpdate = 0;

		if (this.nearestCityId == 0 || this.nearestCityName == null) {
			if (this.settings != null) {
				this.settings.getCityName();
			}
		}

		// Подготавливаем сообщение для блока
		String message = getResources().getString(R.string.dialog_city_pick_before);
		// Unlike CityPickFragment, no city name is appended: the message is just the prefix or the
		// dialog_city_pick_before text.
		if (this.mPreffix != null) {
			message = this.mPreffix;
		}
		// Строим блок
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(Common.getColoredHtmlString(message, getContext()));
		builder.setCancelable(false);

		// Кнопка - другой город

		builder.setNegativeButton(Common.getColoredHtmlString(R.string.btn_city_negative, getContext()), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// -1 tells the host a city will come from CityPickActivity, started from the host
				// activity with request code 1 so the host receives the result.
				CityPickMultipleChoiceFragment.this.needDbUpdate = -1;
				dialog.dismiss();
				// Вызываем форму выбора города
				final Intent myIntent = new Intent(CityPickMultipleChoiceFragment.this.activity, CityPickActivity.class);
				myIntent.putExtra("Purpose", "Choose and save");
				getActivity().startActivityForResult(myIntent, 1);
			}

		});

		// Кнопка - сохранить ближайщий

		builder.setNeutralButton(Common.getColoredHtmlString(R.string.choose_nearest, getContext()), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Set to 1 before the checks, so with id 0 or no name the host is still told 1
				// although no city is saved.
				CityPickMultipleChoiceFragment.this.needDbUpdate = 1;
				dialog.dismiss();
				if (CityPickMultipleChoiceFragment.this.nearestCityId > 0 && CityPickMultipleChoiceFragment.this.nearestCityName != null && CityPickMultipleChoiceFragment.this.settings != null) {
					CityPickMultipleChoiceFragment.this.settings.setCity(CityPickMultipleChoiceFragment.this.nearestCityName, CityPickMultipleChoiceFragment.this.nearestCityId, CityPickMultipleChoiceFragment.this.nearestCityCountry);
					// The country is saved only when Country.getCountry resolves the argument, and
					// it is stored as that country's universal name rather than the raw argument.
					if (Country.getCountry(CityPickMultipleChoiceFragment.this.country) != null) {
						CityPickMultipleChoiceFragment.this.settings.setCountry(Country.getCountry(CityPickMultipleChoiceFragment.this.country).getUniversalName());
					}
				}
			}

		});

		// Кнопка - оставить без изменений.

		builder.setPositiveButton(Common.getColoredHtmlString(R.string.choose_without_changes, getContext()), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 0 tells the host nothing changed; no Settings value is written.
				CityPickMultipleChoiceFragment.this.needDbUpdate = 0;
				// Возвращаем по умолчанию
				dialog.dismiss();
			}

		});
		return builder.create();
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);
		LogUtils.i("*********", "close city pick fragment");
		// Runs after every button and after cancel, so the host receives whichever value was set
		// last. activity is not cleared on detach, so isAdded keeps a late dismiss from reaching a
		// host the fragment has left.
		if (isAdded()) {
			this.activity.updateDbAndChangeDomain(this.needDbUpdate);
		}
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		super.onCancel(dialog);
		// A cancel is reported like choosing the nearest city, since onCancel runs before
		// onDismiss.
		this.needDbUpdate = 1;
	}

}
