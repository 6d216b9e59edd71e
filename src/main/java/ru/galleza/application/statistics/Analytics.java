/*
 * Sends named user actions to three analytics services at once. A static map ties each event key
 * constant to a string resource. logEvent looks up the localized label and sends a Google
 * Analytics event through MainActivity's shared tracker, using the key as category and the text as
 * label, then reports the bare key to Flurry and Yandex Metrica. Each one-line logX method just
 * calls logEvent with one constant, while logApplicationInstalled adds a SharedPreferences flag so
 * the install event is sent once.
 */
package ru.galleza.application.statistics;

import android.content.Context;
import android.content.SharedPreferences;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.activities.tabbed.MainActivity;

/**
 * The key strings are what Flurry and Yandex Metrica receive and what Google Analytics shows as
 * the category, so changing a value changes how new events group in those reports.
 */
public class Analytics {
	
	/*** регион пользователя */
	public static final String USER_REGION_KEY = "user_region";

	/*** авторизация */
	public static final String AUTORIZE_BY_EMAIL_KEY = "autorize_by_email";
	public static final String AUTORIZE_BY_PHONE_KEY = "autorize_by_phone";
	public static final String AUTORIZE_BY_ORDER_KEY = "autorize_by_order";
	public static final String AUTORIZE_BY_FB_KEY = "autorize_by_fb";
	public static final String AUTORIZE_BY_OK_KEY = "autorize_by_ok";
	public static final String AUTORIZE_BY_VK_KEY = "autorize_by_vk";

	/**
	 * REGISTER_BY_EMAIL_KEY and REGISTRATION_BY_INZ_KEY map to the same label resource below. In
	 * Google Analytics they share a label and differ only by category, while Flurry and Yandex see
	 * two distinct keys.
	 */
	public static final String REGISTER_BY_EMAIL_KEY = "register_by_email";
	public static final String REGISTRATION_BY_INZ_KEY = "registration_by_inz";
	public static final String REGISTER_BY_PHONE_KEY = "register_by_phone";

	/**
	 * The search, basket and order keys here have label entries but no logX wrapper below, so
	 * logging them means calling logEvent with the constant.
	 */
	public static final String ANALYSIS_PRICE_CATEGORY_KEY = "analysis_price_category";
	public static final String ANALYSIS_PRICE_PROFILE_KEY = "analysis_price_profile";
	public static final String ANALYSIS_PRICE_ALPHABETICAL_KEY = "analysis_price_alphabetical";
	public static final String ANALYSIS_PRICE_SEARCH_KEY = "analysis_price_search";
	public static final String ANALYSIS_PRICE_SEARCH_OPEN_KEY = "analysis_price_search_open";
	public static final String ANALYSIS_PRICE_BUSKET_KEY = "analysis_price_busket";
	public static final String ORDER_BUSKET_KEY = "order_busket";
	public static final String ORDER_CONFIRM_KEY = "order_confirm";

	/**
	 * These two office search keys also have no wrapper and go through logEvent directly.
	 */
	public static final String ANALYSIS_OFFICE_SEARCH_KEY = "analysis_office_search";
	public static final String ANALYSIS_OFFICE_SEARCH_OFFICE_KEY = "analysis_office_search_office";
	
	/**
	 * Despite the ANALYSIS_PRICE prefix, these four keys map to the analytics_addresses_* label
	 * resources below.
	 */
	public static final String ANALYSIS_PRICE_DISTANCE_KEY = "analysis_price_distance";
	public static final String ANALYSIS_PRICE_CITIES_KEY = "analysis_price_cities";
	public static final String ANALYSIS_PRICE_MAP_KEY = "analysis_price_map";
	public static final String ANALYSIS_PRICE_OFFICE_KEY = "analysis_price_office";
	/*** прокладывание маршрута до офиса */
	public static final String OFFICE_CREATE_ROUTE_KEY = "office_create_route";
	public static final String OFFICE_INFO_KEY = "office_info";
	/*** вопросы к доктору */
	public static final String DOCTOR_ASK_QUESTION_KEY = "doctor_ask_question";
	public static final String DOCTOR_CALL_KEY = "doctor_call";

	public static final String PROFILE_ADD_RESULT_KEY = "profile_add_result";

	public static final String PROFILE_DOWNLOAD_RESULT_KEY = "profile_download_result";
	public static final String OFFICE_CALL_KEY = "office_call";
	public static final String PROFILE_SEND_RESULT_KEY = "profile_send_result";

	public static final String PROFILE_PRINT_RESULT_KEY = "profile_print_result";
	public static final String PROFILE_RESULT_DYNAMIC_KEY = "profile_result_dynamic";
	/*** приложение было установлено */
	public static final String APPLICATION_INSTALLED_KEY = "application_installed";

	/** восстановление пароля */
	public static final String RESTORE_PASS_KEY = "restore_pass";

	/** дополнительные услуги */
	public static final String ADDITIONAL_SERVICES_KEY = "additional_services";

	/** заказ VND */
	public static final String ORDER_VND_KEY = "order_vnd";

	/** Открытие личного кабинета */
	public static final String OPEN_PROFILE_KEY = "open_profile";
	/** Открытие результаты */
	public static final String OPEN_RESULT_KEY = "open_result";
	/** Просмотр чужого профиля */
	public static final String CHANGE_OWNER_KEY = "change_owner";
	/** Открытие истории */
	public static final String OPEN_HISTORY_KEY = "open_history";

	/** открытие программы лояльности */
	public static final String OPEN_LOYALTY_KEY = "open_loyalty";
	/** подтверждение программы лояльности */
	public static final String CONFIRM_LOYALTY_KEY = "confirm_loyalty";

	/** открытие QR-кода */
	public static final String OPEN_QR_KEY = "open_qr";

	/** Изменение офиса */
	public static final String CHANGE_OFFICE_KEY = "change_office";

	/** Изменение города */
	public static final String CHANGE_CITY_KEY = "change_city";
	
	

	/**
	 * Built by double-brace initialization: an anonymous HashMap subclass whose instance
	 * initializer fills it once when the class loads. Every key constant declared above has an
	 * entry, and logEvent depends on that, so a new key needs both a constant and a put here.
	 * Values are resource ids resolved to text only at log time, so labels follow the locale in
	 * effect at that moment.
	 */
	private static Map<String, Integer> eventKeyToLabelIdMap = new HashMap<String, Integer>() {
		{
			put(USER_REGION_KEY, R.string.analytics_user_region);

			put(AUTORIZE_BY_EMAIL_KEY, R.string.analytics_auth_by_email);
			put(AUTORIZE_BY_PHONE_KEY, R.string.analytics_auth_by_phone);
			put(AUTORIZE_BY_ORDER_KEY,
					R.string.analytics_auth_by_order_number);
			put(AUTORIZE_BY_FB_KEY, R.string.analytics_auth_facebook);
			put(AUTORIZE_BY_OK_KEY, R.string.analytics_auth_ok);
			put(AUTORIZE_BY_VK_KEY, R.string.analytics_auth_vk);

			put(REGISTER_BY_EMAIL_KEY, R.string.analytics_reg_email);
			put(REGISTRATION_BY_INZ_KEY, R.string.analytics_reg_email);
			put(REGISTER_BY_PHONE_KEY, R.string.analytics_reg_phone_number);

			put(ANALYSIS_PRICE_CATEGORY_KEY,
					R.string.analytics_analysis_price_category);
			put(ANALYSIS_PRICE_PROFILE_KEY,
					R.string.analytics_analysis_price_profile);
			put(ANALYSIS_PRICE_ALPHABETICAL_KEY,
					R.string.analytics_analysis_price_alphabet);
			put(ANALYSIS_PRICE_DISTANCE_KEY,
					R.string.analytics_addresses_distance);
			put(ANALYSIS_PRICE_CITIES_KEY, R.string.analytics_addresses_city);
			put(ANALYSIS_PRICE_MAP_KEY, R.string.analytics_addresses_map);
			put(ANALYSIS_PRICE_OFFICE_KEY, R.string.analytics_addresses_office);
			put(OFFICE_CREATE_ROUTE_KEY, R.string.analytics_office_create_route);
			put(OFFICE_INFO_KEY, R.string.analytics_office_info);
			put(OFFICE_CALL_KEY, R.string.analytics_call_office);
			put(DOCTOR_ASK_QUESTION_KEY, R.string.analytics_ask_question);
			put(DOCTOR_CALL_KEY, R.string.analytics_doctor_call);
			put(PROFILE_ADD_RESULT_KEY, R.string.analytics_profile_add_result);
			put(PROFILE_DOWNLOAD_RESULT_KEY,
					R.string.analytics_profile_download_result);
			put(PROFILE_SEND_RESULT_KEY, R.string.analytics_profile_send_result);
			put(PROFILE_PRINT_RESULT_KEY,
					R.string.analytics_profile_print_result);
			put(PROFILE_RESULT_DYNAMIC_KEY,
					R.string.analytics_profile_result_dynamic);

			put(APPLICATION_INSTALLED_KEY, R.string.analytics_app_install);
			put(RESTORE_PASS_KEY, R.string.analytics_restore_pass);
			put(ADDITIONAL_SERVICES_KEY,R.string.analytics_additional_services);
			put(ORDER_VND_KEY,R.string.analytics_order_vnd);

			put(OPEN_RESULT_KEY,R.string.analytics_open_result);
			put(OPEN_PROFILE_KEY,R.string.analytics_open_profile);
			put(CHANGE_OWNER_KEY,R.string.analytics_change_owner);
			put(OPEN_LOYALTY_KEY,R.string.analytics_open_loyalty);
			put(CONFIRM_LOYALTY_KEY,R.string.analytics_confirm_loyalty);
			put(OPEN_HISTORY_KEY,R.string.analytics_open_history);
			put(OPEN_QR_KEY,R.string.analytics_open_qr);
			put(CHANGE_OFFICE_KEY,R.string.analytics_change_office);
			put(CHANGE_CITY_KEY,R.string.analytics_change_city);

			put(ANALYSIS_PRICE_SEARCH_KEY,R.string.analytics_analysis_price_search);
			put(ANALYSIS_PRICE_SEARCH_OPEN_KEY,R.string.analytics_analysis_price_search_open);
			put(ANALYSIS_PRICE_BUSKET_KEY,R.string.analytics_analysis_price_busket);
			put(ORDER_BUSKET_KEY,R.string.analytics_order_busket);
			put(ORDER_CONFIRM_KEY,R.string.analytics_order_confirm);
			
			put(ANALYSIS_OFFICE_SEARCH_KEY,R.string.analytics_analysis_office_search);
			put(ANALYSIS_OFFICE_SEARCH_OFFICE_KEY,R.string.analytics_analysis_office_search_office);
		}
	};

	/** Log an event with category and label */
	public static void logEvent(final String eventKey) {

		// get returns null for a key not in the map, and unboxing that null for getString throws
		// NullPointerException before any service is called. For example, logEvent("unknown")
		// throws and nothing is reported anywhere.
		String label = GallezaApp.getContext().getString(
				eventKeyToLabelIdMap.get(eventKey));

		// tracker is a static field of MainActivity and must be non-null whenever a logX method
		// runs. For example, logAuthByEmail sends category "autorize_by_email" with the
		// analytics_auth_by_email text as label, then Flurry and Yandex each get only
		// "autorize_by_email".
		MainActivity.tracker.send(new HitBuilders.EventBuilder()
				.setCategory(eventKey).setLabel(label).build());

		// flurry
		FlurryAgent.logEvent(eventKey);

		// yandex
		YandexMetrica.reportEvent(eventKey);
	}

	// регион пользователя
	public static void logUserRegion() {
		// Each logX method below is a fixed-key shorthand for logEvent and has the same
		// preconditions: GallezaApp's context and the tracker must both be ready.
		logEvent(USER_REGION_KEY);
	}

	// авторизация через email
	public static void logAuthByEmail() {
		logEvent(AUTORIZE_BY_EMAIL_KEY);
	}

	// авторизация через phone
	public static void logAuthByPhone() {
		logEvent(AUTORIZE_BY_PHONE_KEY);
	}

	// авторизация через order number
	public static void logAuthByOrder() {
		logEvent(AUTORIZE_BY_ORDER_KEY);
	}

	// авторизация через fb
	public static void logAuthByFb() {
		logEvent(AUTORIZE_BY_FB_KEY);
	}

	// авторизация через odnoklassniki
	public static void logAuthByOk() {
		logEvent(AUTORIZE_BY_OK_KEY);
	}

	// авторизация через vk
	public static void logAuthByVk() {
		logEvent(AUTORIZE_BY_VK_KEY);
	}

	// регистрация через почту
	public static void logRegisterByEmail() {
		logEvent(REGISTER_BY_EMAIL_KEY);
	}

	// регистрация по ИНЗ
	public static void logRegisterByInz() {
		logEvent(REGISTRATION_BY_INZ_KEY);
	}

	// регистрация через телефон
	public static void logRegisterByPhone() {
		logEvent(REGISTER_BY_PHONE_KEY);
	}

	// вкладка "Анализы" по категории
	public static void logAnalysisPriceCategory() {
		logEvent(ANALYSIS_PRICE_CATEGORY_KEY);
	}

	// вкладка "Анализы" по профилю
	public static void logAnalysisPriceProfile() {
		logEvent(ANALYSIS_PRICE_PROFILE_KEY);
	}

	// вкладка "Анализы" по алфавиту
	public static void logAnalysisPriceAlpha() {
		logEvent(ANALYSIS_PRICE_ALPHABETICAL_KEY);
	}

	// поиск офиса по дистанции
	public static void logAnalysisPriceDistance() {
		logEvent(ANALYSIS_PRICE_DISTANCE_KEY);
	}

//	Вкладка «Анализы» по городам.
	public static void logAnalysisPriceCities() {
		logEvent(ANALYSIS_PRICE_CITIES_KEY);
	}
	
//	Вкладка «Анализы» на карте.
	public static void logAnalysisPriceMap() {
		logEvent(ANALYSIS_PRICE_MAP_KEY);
	}
	
//	Вкладка «Анализы» по адресам.
	public static void logAnalysisPriceOffice() {
		logEvent(ANALYSIS_PRICE_OFFICE_KEY);
	}

	// Прокладывание маршрута до офиса
	public static void logOfficeCreateRoute() {
		logEvent(OFFICE_CREATE_ROUTE_KEY);
	}

	// Открытие профиля офиса
	public static void logOfficeInfo() {
		logEvent(OFFICE_INFO_KEY);
	}

	// Звонок в офис
	public static void logOfficeCall() {
		logEvent(OFFICE_CALL_KEY);
	}

	// Задать вопрос доктору
	public static void logDoctorAskQuestion() {
		logEvent(DOCTOR_ASK_QUESTION_KEY);
	}

	// Записаться к доктору на прием
	public static void logDoctorCall() {
		logEvent(DOCTOR_CALL_KEY);
	}
	
	/**
	 * The five profile-result wrappers cover adding, downloading, sending, printing and dynamics
	 * of a result, each with its own label resource.
	 */
	public static void logProfileAddResult() {
		logEvent(PROFILE_ADD_RESULT_KEY);
	}
	
	public static void logProfileDownloadResult() {
		logEvent(PROFILE_DOWNLOAD_RESULT_KEY);
	}
	
	public static void logProfileSendResult() {
		logEvent(PROFILE_SEND_RESULT_KEY);
	}
	
	public static void logProfilePrintResult() {
		logEvent(PROFILE_PRINT_RESULT_KEY);
	}
	
	public static void logProfileResultDynamic() {
		logEvent(PROFILE_RESULT_DYNAMIC_KEY);
	}
		
	// Приложение было установлено (логируется один раз)
	public static void logApplicationInstalled(Context context) {
		// The flag lives in the preferences file named "location_prefs", which any other code
		// opening that name also reads and writes.
		SharedPreferences prefs = context.getSharedPreferences(
				"location_prefs", Context.MODE_PRIVATE);
		boolean isApplicationInstaled = prefs.getBoolean(
				"installed", false);
		// The flag is written only after logEvent returns, so if logEvent throws, the flag stays
		// false and the next call tries again. On first launch the flag reads false, the event is
		// logged and true is stored, and later calls do nothing. Clearing the app's data removes
		// the file, so the event is sent again.
		if (!isApplicationInstaled) {
			logEvent(APPLICATION_INSTALLED_KEY);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("installed", true);
			// commit writes the change synchronously on the calling thread before returning.
			editor.commit();
		}
	}
}
