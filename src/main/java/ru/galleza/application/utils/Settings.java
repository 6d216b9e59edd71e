/*
 * Keeps app settings, session data and cached server objects in one private SharedPreferences
 * file, with a typed getter and setter for each key. Model objects are stored as JSON strings
 * through GsonUtilities and read back by deserializing. When a key is absent or empty, the getter
 * returns null, an empty list or the shared NO_SESSION instance, depending on the getter. Most
 * writes use apply, which returns at once and writes in the background; the city revision writes
 * use commit instead. The phone prefix, domain zone and loyalty code are all derived from
 * getCountry, and the generic store/get methods read and write arbitrary keys in the same file.
 */
package ru.galleza.application.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.gson.GsonUtilities;
import ru.galleza.application.model.CityRevision;
import ru.galleza.application.model.Country;
import ru.galleza.application.model.LastSmsCodeInfo;
import ru.galleza.application.model.LoyaltyCachedData;
import ru.galleza.application.model.OrderHistory;
import ru.galleza.application.model.PinInfo;
import ru.galleza.application.model.UserSession;
import ru.galleza.application.model.api.ProfileInfo;
import ru.galleza.application.model.api.VndInfo;
import ru.galleza.application.model.api.profile.Configuration;
import ru.galleza.application.model.api.profile.OwnerData;

public class Settings {
	public static final String TAG = Settings.class.getSimpleName();
	private static final String PIN = "pin";
	private static final String SESSION = "user_session";
	private static final String OWNERS = "owners";
	private static final String AGREEMENT = "agreement";
	private static final String CREDENTIALS = "credentials";
	private static final String CONFIGURATION = "configuration";
	public static final String APP_VERSION = "app_version";
	public static final String CURRENT_LOCALE = "current_locale";
	public static final String USER_PROFILE = "user_profile";
	public static final String ORDER_HISTORY = "order_history";
	public static final String LOCATION_PREFS_NAME = "location_prefs";
	public static final String CITY_FOR_MAP = "city_for_map";
	public static final String CITY_ID = "city_id";
	public static final String CITY_NAME = "city";
	public static final String CITY_COUNTRY = "city_country";
	public static final String COUNTRY_NAME = "country";
	public static final String INZ = "inz";
	public static final String INZ_SURNAME = "inz_surname";
	public static final String INZ_YEAR = "inz_year";
	public static final String INZ_MONTH = "inz_month";
	public static final String INZ_DAY = "inz_day";
	public static final String VND_INFO = "vnd_info";
	public static final String COVID_ORDERS_CITIES = "covid_orders_cities";
	private static final String LOG_FILE_CLEAR_TIME = "log_file_clear_time";
	private static final String LOYALTY_CACHED_DATA = "loyalty_cached_data";
	public static final String CITY_REVISIONS = "city_revisions";
	public static final String LAST_HISTORY_UPDATE = "LAST_HISTORY_UPDATE";

	public static final String CITIES_LAST_UPDATE_TIME = "cities_last_update";

	/**
	 * getUserSession returns this instance when no session is stored or the stored JSON
	 * deserializes to null, so those callers all share this one object instead of getting null.
	 */
	private static final UserSession NO_SESSION = new UserSession();
	private SharedPreferences mPref;

	public static final String DEFAULT_CITY_GUID = "B462924C-FD2C-49A0-A445-564D87FF71E5";
	public static final String DEFAULT_CITY_COUNTRY = "RU";
	/**
	 * Fallback for COUNTRY_NAME when nothing is stored; it goes through Country.getCountry like a
	 * stored value.
	 */
	public static final String DEFAULT_COUNTRY = "Россия";
	public static final int DEFAULT_CITY_ID = 2;
	public static final String DEFAULT_CITY = "Москва";
	public static final String USER_LAST_CONFIRM_TIME = "last_confirm_time";
	public static final int RESEND_SMS_INTERVAL = 90;
	private static final String NEED_UPDATE_DB = "need_update_db";
	private static final String SENDING_SMS_BAR_IS_VISIBLE = "sending_bar_is_active";

	private Context context;

	public Settings(Context context) {
		// Mode 0 is Context.MODE_PRIVATE. Every Settings instance opens the same named file, so
		// separate instances see the same values.
		mPref = context.getSharedPreferences(LOCATION_PREFS_NAME, 0);
		this.context = context;
	}

	public void updateVersion(int version) {
		SharedPreferences.Editor editor = mPref.edit();
		editor.putInt(APP_VERSION, version);
		editor.apply();
	}

	public int getAppVersion() {
		// Returns 0 until updateVersion has stored a value.
		return mPref.getInt(APP_VERSION, 0);
	}

	public void setCountry(String country) {
		SharedPreferences.Editor editor = mPref.edit();
		editor.putString(COUNTRY_NAME, country);
		editor.apply();
	}

	public void setCity(String cityName, int cityId, String countryId) {
		// This check must run before the editor below writes the new id, because afterwards
		// getCityId would already equal cityId and the reset would never happen. With nothing
		// stored getCityId is 0, so a first call with cityId 2 also clears the favorite office and
		// the local preorder.
		if (getCityId() != cityId) {
			//сброс избранного офиса при смене города
			GallezaApp.getUserDataManager().clearFavoriteOffice();
			//сброс локального предзаказа при смене города
			GallezaApp.getPreorderServiceLocal().clear();
		}
		SharedPreferences.Editor editor = mPref.edit();
		editor.putString(CITY_NAME, cityName);
		editor.putString(CITY_COUNTRY, countryId);
		editor.putInt(CITY_ID, cityId);
		// The map city is overwritten with the same id on every call, so any separate map city
		// choice is lost here.
		editor.putInt(CITY_FOR_MAP, cityId);
		editor.apply();
	}

	public void setCurrentLocale(Locale locale) {
		SharedPreferences.Editor editor = mPref.edit();
		// Only the language code is kept, so a Locale built from "ru" and "RU" is stored as "ru"
		// and the region is dropped.
		editor.putString(CURRENT_LOCALE, locale.getLanguage());
		editor.apply();
	}

	public void setNeedUpdateDb(boolean needUpdateDb) {
		SharedPreferences.Editor editor = mPref.edit();
		editor.putBoolean(NEED_UPDATE_DB, needUpdateDb);
		editor.apply();
	}

	public boolean isNeedUpdate() {
		return mPref.getBoolean(NEED_UPDATE_DB, false);
	}

	public void setCurrentLocale(String locale) {
		SharedPreferences.Editor editor = mPref.edit();
		editor.putString(CURRENT_LOCALE, locale);
		editor.apply();
	}

	public String getCurrentLocale() {
		// An empty string means no locale has been saved.
		return mPref.getString(CURRENT_LOCALE, "");
	}

	public boolean isSendingBarRequired() {
		return mPref.getBoolean(SENDING_SMS_BAR_IS_VISIBLE, false);
	}

	public void updateSendingBar(boolean visible) {
		SharedPreferences.Editor editor = mPref.edit();
		editor.putBoolean(SENDING_SMS_BAR_IS_VISIBLE, visible);
		editor.apply();
	}

	public void setUserLastConfirmTime(LastSmsCodeInfo lastSmsCodeInfo) {
		SharedPreferences.Editor editor = mPref.edit();
		editor.putString(USER_LAST_CONFIRM_TIME, GsonUtilities.serialize(lastSmsCodeInfo));
		editor.apply();
	}

	public LastSmsCodeInfo getUserLastConfirmTime() {
		String object = mPref.getString(USER_LAST_CONFIRM_TIME, "");
		// A missing key reads as an empty string, which is mapped to null rather than passed to
		// the deserializer.
		if (object.length() == 0) {
			return null;
		}
		return GsonUtilities.deserialize(object, LastSmsCodeInfo.class);
	}

	public String getCountry() {
		// Falls back to DEFAULT_COUNTRY when nothing is stored. The text is converted through
		// Country.getCountry, so the result is the enum's universal name, not the raw stored
		// value.
		return Country.getCountry(mPref.getString(COUNTRY_NAME, DEFAULT_COUNTRY)).getUniversalName();
	}

	public Country getCountryEnum() {
		return Country.getCountry(mPref.getString(COUNTRY_NAME, DEFAULT_COUNTRY));
	}

	public String getCityCountry() {
		return mPref.getString(CITY_COUNTRY, DEFAULT_CITY_COUNTRY);
	}

	public void setVndInfo(VndInfo vndInfo) {
		SharedPreferences.Editor editor = mPref.edit();
		// Null deletes the key instead of storing JSON for null, so getVndInfo then returns null
		// through its empty-string check.
		if (vndInfo != null) {
			editor.putString(VND_INFO, GsonUtilities.serialize(vndInfo));
		} else {
			editor.remove(VND_INFO);
		}
		editor.apply();
	}

	public VndInfo getVndInfo() {
		String object = mPref.getString(VND_INFO, "");
		if (object.length() == 0) {
			return null;
		}
		return GsonUtilities.deserialize(object, VndInfo.class);
	}

	public void setCovidOrdersCities(Set<String> covidOrdersCities) {
		SharedPreferences.Editor editor = mPref.edit();
		if (covidOrdersCities != null) {
			editor.putStringSet(COVID_ORDERS_CITIES, covidOrdersCities);
		} else {
			editor.remove(COVID_ORDERS_CITIES);
		}
		editor.apply();
	}

	public Set<String> getCovidOrdersCities() {
		// A missing key yields a new empty HashSet, so an absent key does not give null here,
		// unlike getStringSet.
		return mPref.getStringSet(COVID_ORDERS_CITIES, new HashSet<String>());
	}

	public void setUserProfile(ProfileInfo userProfile) {
		SharedPreferences.Editor editor = mPref.edit();
		if (userProfile != null) {
			editor.putString(USER_PROFILE, GsonUtilities.serialize(userProfile));
		} else {
			editor.remove(USER_PROFILE);
		}
		editor.apply();
	}

	public ProfileInfo getUserProfile() {
		String object = mPref.getString(USER_PROFILE, "");
		if (object.length() == 0) {
			return null;
		}
		return GsonUtilities.deserialize(object, ProfileInfo.class);
	}

	public void setOrderHistory(OrderHistory orderHistory) {
		String object = GsonUtilities.serialize(orderHistory);
		SharedPreferences.Editor editor = mPref.edit();
		editor.putString(ORDER_HISTORY, object);
		editor.apply();
	}

	public OrderHistory getOrderHistory() {
		String object = mPref.getString(ORDER_HISTORY, "");
		if (object.length() == 0) {
			return null;
		}
		return GsonUtilities.deserialize(object, OrderHistory.class);
	}

	public String getCityName() {
		// Returns null, not DEFAULT_CITY, when no city has been chosen.
		return mPref.getString(CITY_NAME, null);
	}

	public int getCityId() {
		// Returns 0 when no city is stored; DEFAULT_CITY_ID is not used as the fallback.
		return mPref.getInt(CITY_ID, 0);
	}

	public String getPhonePrefix() {
		// Maps the name from getCountry to a dialing prefix. Russia and Kazakhstan share +7, and
		// any name outside the five listed gives null.
		String countryName = getCountry();
		if (countryName.equals("Россия")) {
			return "+7";
		} else if (countryName.equals("Украина")) {
			return "+38";
		} else if (countryName.equals("Беларусь")) {
			return "+375";
		} else if (countryName.equals("Казахстан")) {
			return "+7";
		} else if (countryName.equals("Армения")) {
			return "+374";
		}
		return null;
	}

	public String getDomainZone() {
		// Unlike getPhonePrefix, an unlisted country falls back to "ru" rather than null.
		String countryName = getCountry();
		if (countryName.equals("Россия")) {
			return "ru";
		} else if (countryName.equals("Украина")) {
			return "ua";
		} else if (countryName.equals("Беларусь")) {
			return "by";
		} else if (countryName.equals("Казахстан")) {
			return "kz";
		} else if (countryName.equals("Армения")) {
			return "am";
		}
		return "ru";
	}

	public String getCountryLoyaltyCode() {
		// The codes follow their own order (Kazakhstan is "2"), and an unlisted country yields
		// null.
		String countryName = getCountry();
		if (countryName.equals("Россия")) {
			return "1";
		} else if (countryName.equals("Казахстан")) {
			return "2";
		} else if (countryName.equals("Украина")) {
			return "3";
		} else if (countryName.equals("Беларусь")) {
			return "4";
		} else if (countryName.equals("Армения")) {
			return "5";
		}
		return null;
	}

	public void setUserSession(UserSession session) {
		SharedPreferences.Editor editor = mPref.edit();
		// Null removes the stored session, after which getUserSession returns NO_SESSION.
		if (session != null) {
			editor.putString(SESSION, GsonUtilities.serialize(session));
		} else {
			editor.remove(SESSION);
		}
		editor.apply();
	}

	public UserSession getUserSession() {
		String sessionData = mPref.getString(SESSION, "");
		if (sessionData.length() == 0) {
			return NO_SESSION;
		}
		UserSession session = GsonUtilities.deserialize(sessionData, UserSession.class);
		// A null from deserialization also maps to NO_SESSION, so this method never returns null.
		return session != null ? session : NO_SESSION;
	}

	public void setCredentials(PinInfo credentials, UserSession userSession) {
		SharedPreferences.Editor editor = mPref.edit();
		// Credentials are kept only when both arguments are non-null and the session's type has
		// PIN auth enabled. Any other combination erases previously stored credentials, so a call
		// for a session without PIN auth acts as a removal.
		if (userSession != null && userSession.getType().isPinAuthEnabled() && credentials != null) {
			editor.putString(CREDENTIALS, GsonUtilities.serialize(credentials));
		} else {
			editor.remove(CREDENTIALS);
		}
		editor.apply();
	}

	public PinInfo getCredentials(UserSession userSession) {
		String object = mPref.getString(CREDENTIALS, "");
		if (object.length() == 0) {
			return null;
		}
		PinInfo pinInfo = GsonUtilities.deserialize(object, PinInfo.class);
		if (pinInfo == null) {
			return null;
		}
		// Stored credentials are returned only for the same login, compared ignoring case:
		// "User@Mail" in the session matches a stored "user@mail". A different login yields null
		// but leaves the stored value in place.
		String loginInSession = userSession.getLoginOrSocialLogin();
		String login = pinInfo.getLogin();
		if (!loginInSession.equalsIgnoreCase(login)) {
			return null;
		}
		return pinInfo;
	}

	public void removeCredentials() {
		SharedPreferences.Editor editor = mPref.edit();
		editor.remove(CREDENTIALS);
		editor.apply();
	}

	public void setInzData(String inz, String surname, String day, String mounth, String year) {
		// All five values go through one editor and one apply, so they are applied as one batch.
		SharedPreferences.Editor editor = mPref.edit();
		editor.putString(INZ, inz);
		editor.putString(INZ_SURNAME, surname);
		editor.putString(INZ_DAY, day);
		editor.putString(INZ_MONTH, mounth);
		editor.putString(INZ_YEAR, year);
		editor.apply();
	}

	public void clearInzData() {
		SharedPreferences.Editor editor = mPref.edit();
		editor.remove(INZ).remove(INZ_SURNAME).remove(INZ_DAY).remove(INZ_MONTH).remove(INZ_YEAR);
		editor.apply();
	}

	public HashMap<String, String> getInzData() {
		// The map keys are the same literal strings as the INZ key constants. Each missing field
		// reads as an empty string, so the map always holds five entries.
		HashMap<String, String> inzProfile = new HashMap<String, String>();
		inzProfile.put("inz", mPref.getString(INZ, ""));
		inzProfile.put("inz_surname", mPref.getString(INZ_SURNAME, ""));
		inzProfile.put("inz_day", mPref.getString(INZ_DAY, ""));
		inzProfile.put("inz_month", mPref.getString(INZ_MONTH, ""));
		inzProfile.put("inz_year", mPref.getString(INZ_YEAR, ""));
		return inzProfile;
	}

	public void setShowAgreement(boolean showAgreement) {
		SharedPreferences.Editor editor = mPref.edit();
		editor.putBoolean(AGREEMENT, showAgreement);
		editor.apply();
	}

	public boolean getShowAgreement() {
		// Reads true until setShowAgreement(false) has been stored.
		return mPref.getBoolean(AGREEMENT, true);
	}

	public long getLogFileClearTime() {
		return mPref.getLong(LOG_FILE_CLEAR_TIME, 0);
	}

	public void setLogFileClearTime(long time) {
		SharedPreferences.Editor editor = mPref.edit();
		editor.putLong(LOG_FILE_CLEAR_TIME, time);
		editor.apply();
	}

	public LoyaltyCachedData getLoyaltyCachedData() {
		// Unlike the other JSON getters, only a missing key (null) returns early here; a stored
		// empty string would still reach the deserializer.
		String some = mPref.getString(LOYALTY_CACHED_DATA, null);
		if (some == null) {
			return null;
		}
		return GsonUtilities.deserialize(some, LoyaltyCachedData.class);
	}

	public void setLoyaltyCachedData(LoyaltyCachedData loyaltyCachedData) {
		SharedPreferences.Editor editor = mPref.edit();
		editor.putString(LOYALTY_CACHED_DATA, GsonUtilities.serialize(loyaltyCachedData));
		editor.apply();
	}

	public void clearLoyaltyCachedData() {
		SharedPreferences.Editor editor = mPref.edit();
		editor.remove(LOYALTY_CACHED_DATA);
		editor.apply();
	}

	public void setOwners(List<OwnerData> owners) {
		SharedPreferences.Editor editor = mPref.edit();
		if (owners != null) {
			editor.putString(OWNERS, GsonUtilities.serialize(owners));
		} else {
			editor.remove(OWNERS);
		}
		editor.apply();
	}

	public List<OwnerData> getOwners() {
		String object = mPref.getString(OWNERS, "");
		if (object.length() == 0) {
			return null;
		}
		// The anonymous TypeToken subclass captures List<OwnerData>, so Gson builds OwnerData
		// elements instead of generic maps.
		Type listType = new TypeToken<List<OwnerData>>() {
		}.getType();
		List<OwnerData> ownerDatas = (List<OwnerData>) GsonUtilities.deserialize(object, listType);
		return ownerDatas;
	}

	public OwnerData getSelectedOwner() {
		// Scans the stored list in order and returns the first owner flagged as selected, so if
		// several are flagged only the earliest counts. Returns null when no list is stored or
		// none is flagged.
		List<OwnerData> ownerDatas = getOwners();
		if (ownerDatas == null) {
			return null;
		}
		for (OwnerData ownerData : ownerDatas) {
			if (ownerData.isSelectedOwner()) {
				return ownerData;
			}
		}
		return null;
	}

	public void setConfiguration(Configuration configuration) {
		SharedPreferences.Editor editor = mPref.edit();
		if (configuration != null) {
			editor.putString(CONFIGURATION, GsonUtilities.serialize(configuration));
		} else {
			editor.remove(CONFIGURATION);
		}
		editor.apply();
	}

	public Configuration getConfiguration() {
		String object = mPref.getString(CONFIGURATION, "");
		if (object.length() == 0) {
			return null;
		}
		return GsonUtilities.deserialize(object, Configuration.class);
	}

	public void setPin(String pin) {
		SharedPreferences.Editor editor = mPref.edit();
		// Null removes the key, which has the same effect as removePin.
		if (pin != null) {
			editor.putString(PIN, pin);
		} else {
			editor.remove(PIN);
		}
		editor.apply();
	}

	public String getPin() {
		// An absent PIN reads as an empty string, not null.
		return mPref.getString(PIN, "");
	}

	public void removePin() {
		SharedPreferences.Editor editor = mPref.edit();
		editor.remove(PIN);
		editor.apply();
	}

	public List<CityRevision> getCityRevisions() {
		int appVersion = 0;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Decoded with the shared Gson instance. An absent value or a JSON result of null both
		// give a new empty list, so callers always get a non-null list.
		String data = mPref.getString(CITY_REVISIONS, "");
		if (data.length() == 0) {
			return new ArrayList<CityRevision>();
		}
		Type listType = new TypeToken<List<CityRevision>>() {
		}.getType();
		List<CityRevision> cities = GsonUtilities.getGson().fromJson(data, listType);
		if (cities == null) {
			cities = new ArrayList<>();
		}
		return cities;
	}

	public void storeCityRevisions(List<CityRevision> cityRevisions) {
		String data = GsonUtilities.getGson().toJson(cityRevisions);
		SharedPreferences.Editor editor = mPref.edit();
		editor.putString(CITY_REVISIONS, data);
		// commit blocks the calling thread until the value is written, unlike the apply calls used
		// elsewhere.
		editor.commit();
	}

	public void removeCityRevisions() {
		SharedPreferences.Editor editor = mPref.edit();
		editor.remove(CITY_REVISIONS);
		// Uses the same blocking commit as storeCityRevisions.
		editor.commit();
	}

	public void storeLong(String key, long value) {
		SharedPreferences.Editor editor = mPref.edit();
		editor.putLong(key, value);
		editor.apply();
	}

	public long getLong(String key) {
		// Returns 0 for any absent key, so a stored 0 and no value look the same.
		return mPref.getLong(key, 0);
	}

	public void storeBool(String key, boolean value) {
		SharedPreferences.Editor editor = mPref.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	public boolean getBool(String key, boolean defaultValue) {
		return mPref.getBoolean(key, defaultValue);
	}

	public void storeString(String key, String value) {
		// Null removes the key, so getString then returns the caller's default.
		if (value != null) {
			mPref.edit().putString(key, value).apply();
		} else {
			removeData(key);
		}
	}

	public void removeData(String key) {
		mPref.edit().remove(key).apply();
	}

	public String getString(String key, String defaultValue) {
		return mPref.getString(key, defaultValue);
	}

	public void storeStringArray(String key, Set<String> value) {
		// Both null and empty sets remove the key, so getStringSet then returns null rather than
		// an empty set.
		if (value != null && !value.isEmpty()) {
			mPref.edit().putStringSet(key, value).apply();
		} else {
			removeData(key);
		}
	}

	public Set<String> getStringSet(String key) {
		return mPref.getStringSet(key, null);
	}

	public void setLastHistoryUpdate() {
		SharedPreferences.Editor editor = mPref.edit();
		// getLastHistoryUpdate returns this text unchanged, or null before the first call here.
		editor.putString(LAST_HISTORY_UPDATE, DateUtils.getNowString());
		editor.apply();
	}

	public String getLastHistoryUpdate() {
		return mPref.getString(LAST_HISTORY_UPDATE, null);
	}

	/**
	 * Reads resources through the application context from GallezaApp, not the context held here.
	 */
	public List<String> getCityNameListWithMetro() {
		// Arrays.asList gives a fixed-size list backed by the resource array, so callers cannot
		// add or remove entries.
		return Arrays.asList(GallezaApp.getContext().getResources().getStringArray(R.array.city_name_list_with_metro));
	}
}
