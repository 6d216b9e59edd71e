/*
 * Asks the user, in a two-button dialog hosted by MainActivity, whether to keep a suggested city,
 * and reports the outcome to the host when the dialog closes. newInstance packs the suggestion
 * into the arguments, onCreate copies them into fields, onAttach builds Settings from the host,
 * and onCreateDialog builds the message and the buttons. Each button or a cancel sets
 * needDbUpdate, and onDismiss then passes that value to MainActivity.updateDbAndChangeDomain: 1 or
 * 0 after confirming (depending on needToDrop), -1 after asking for another city, 1 after a
 * cancel.
 */
package ru.galleza.application.app.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import ru.galleza.application.R;
import ru.galleza.application.app.activities.CityPickActivity;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.utils.Common;
import ru.galleza.application.utils.LogUtils;
import ru.galleza.application.utils.Settings;

public class CityPickFragment extends AppCompatDialogFragment {

	public static String TAG = CityPickFragment.class.getSimpleName();

	public static final String NEAREST_CITY_ID = "nearestCityId";
	public static final String NEAREST_CITY_NAME = "nearestCityName";
	public static final String MESSAGE_PREFFIX = "messagePreffix" ;
	public static final String NEAREST_CITY_COUNTRY = "nearsetCityCountry";
	public static final String NEED_TO_DROP = "needToDrop";

	private MainActivity activity;

	private int needDbUpdate;

	private Settings settings;

	private int nearestCityId;
	private String nearestCityName;
	private String mPreffix;
	private String nearsetCityCountry;
	private boolean needToDrop;


	/**
	 * Left empty because the framework recreates fragments through a no-argument constructor; all
	 * input arrives through the arguments set by newInstance.
	 */
	public CityPickFragment() {
	}

	/**
	 * Создаем фрагмент
	 *
	 * @param     nearestCityId Идентификатор предлагаемого города
	 * @param     nearestCityName Название предлагаемого города
	 * @param     preffix Начало сообщения (если null - берется из ресурсов)
	 * @param     country Страна предлагаемого города
	 * @param     needToDrop Нужно ли обновление базы при подтверждении
	 * @return    Возвращает сконфигурированный фрагмент
	 */
	public static AppCompatDialogFragment newInstance(
			int nearestCityId,
			String nearestCityName,
			String preffix,
			String country,
			boolean needToDrop) {
		Bundle bundle = new Bundle();

		bundle.putInt(NEAREST_CITY_ID, nearestCityId);
		bundle.putString(NEAREST_CITY_NAME, nearestCityName);
		bundle.putString(MESSAGE_PREFFIX, preffix);
		bundle.putString(NEAREST_CITY_COUNTRY, country);
		bundle.putBoolean(NEED_TO_DROP, needToDrop);

		AppCompatDialogFragment myFragment = new CityPickFragment();
		myFragment.setArguments(bundle);
		return myFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A retained instance keeps its fields across configuration changes, so the arguments are
		// copied into fields once, here.
		setRetainInstance(true);

		// Читаем аргументы для работы
		nearestCityId = getArguments().getInt(NEAREST_CITY_ID);
		nearestCityName = getArguments().getString(NEAREST_CITY_NAME);
		mPreffix = getArguments().getString(MESSAGE_PREFFIX);
		needToDrop = getArguments().getBoolean(NEED_TO_DROP);
		nearsetCityCountry = getArguments().getString(NEAREST_CITY_COUNTRY);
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
		// With settings cleared, a button pressed after detach skips saving the city.
		this.settings = null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Reset on every dialog build so a value left by an earlier dialog cannot reach onDismiss.
		needDbUpdate = 0;

		String city;
		// Если нет предлагаемого города - сделаем выбранный при прошлом запуске
		if (nearestCityId == 0 || nearestCityName == null) {
			if (settings != null) {
				city = settings.getCityName();
			}
			else {
				city = null;
			}
			if (city == null) {
				city = "Москва";
			}
		}
		else {
			city = nearestCityName;
		}

		// Подготавливаем сообщение для попапа
		String message = getResources().getString(R.string.dialog_city_pick_before);
		// A prefix replaces the leading resource text rather than being added to it; with a null
		// prefix the message is dialog_city_pick_before + city + dialog_city_pick_after.
		if (mPreffix != null) {
			message = mPreffix;
		}
		message += city + getResources().getString(R.string.dialog_city_pick_after);

		// Строим попап
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(Common.getColoredHtmlString(message, getContext()));
		builder.setCancelable(false);
		builder.setPositiveButton(Common.getColoredHtmlString(R.string.btn_city_positive, getContext()), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Saving needs a positive id, so a negative id with a name appears in the message
				// but is not stored; needDbUpdate is still set from needToDrop either way.
				if (nearestCityId > 0 && nearestCityName != null && CityPickFragment.this.settings != null) {
					CityPickFragment.this.settings.setCity(nearestCityName, nearestCityId, nearsetCityCountry);
				}
				needDbUpdate = needToDrop ? 1 : 0;
				dialog.dismiss();
			}

		});

		builder.setNegativeButton(Common.getColoredHtmlString(R.string.btn_city_negative, getContext()), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// -1 tells the host a city will come from CityPickActivity; the picker is started
				// from the host activity, so its result for request code 1 goes to the host, not
				// to this fragment.
				needDbUpdate = -1;
				dialog.dismiss();
				// Вызываем форму выбора города
				final Intent myIntent = new Intent(activity, CityPickActivity.class);
				myIntent.putExtra("Purpose", "Choose and save");
				getActivity().startActivityForResult(myIntent, 1);
			}

		});
		return builder.create();
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);
		LogUtils.i("*********", "close city pick fragment");
		// Reports only while attached, passing whatever value the last button or cancel left in
		// needDbUpdate.
		if (activity != null && isAdded()) {
			activity.updateDbAndChangeDomain(needDbUpdate);
		}
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		super.onCancel(dialog);
		// A cancel runs onCancel before onDismiss, so closing without a button reports 1.
		needDbUpdate = 1;
	}

}
