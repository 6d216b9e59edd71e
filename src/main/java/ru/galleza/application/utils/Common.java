/*
 * Static helpers with no state of their own. They cover logging, coloured dialog text, network and
 * input checks, reading prices, guids and cities from database rows, and joining id lists for SQL
 * or request parameters. The cursor readers treat a missing column as 0, an empty guid or false
 * rather than failing.
 */
package ru.galleza.application.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.data.DatabaseHelper;
import ru.galleza.application.data.Queries;
import ru.galleza.application.model.City;
import ru.galleza.application.model.Country;
import ru.galleza.application.model.TestPrice;

/**
 * Small helpers shared all over the app.
 */
public class Common {

    /**
     * Request code of the reCAPTCHA screen; its answer comes back to onActivityResult.
     */
    public static final int CAPTCHA_CODE = 11411;

    /**
     * Text colour forced on dialog texts, so they stay readable whatever the dialog theme.
     */
    private static final String DIALOG_TEXT_COLOR = "#212121";

    /**
     * Earth radius in kilometres, so getDistance returns kilometres.
     */
    private static final double EARTH_RADIUS = 6367.0;

    public static void e(String tag, Throwable e) {
        // String.valueOf turns a null exception message into the text "null".
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }

    public static CharSequence getColoredHtmlString(int resId, Context context) {
        return getColoredHtmlString(context.getString(resId), context);
    }

    /**
     * The text may hold HTML; line breaks are kept.
     */
    public static CharSequence getColoredHtmlString(String text, Context context) {
        // Raw newlines are ignored by HTML, so each one becomes a br tag. A null text renders as
        // "null".
        return Html.fromHtml("<font color='" + DIALOG_TEXT_COLOR + "'>"
                + String.valueOf(text).replace("\n", "<br>") + "</font>");
    }

    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // False when there is no connectivity service or no active network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isValidEmailAddress(String email) {
        // A null input is invalid rather than an exception.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidPhone(String phone) {
        return phone != null && Patterns.PHONE.matcher(phone).matches();
    }

    public static String getCurrentDBName(Context context) {
        // The context is not used; the result is always DatabaseHelper.DB_NAME.
        return DatabaseHelper.DB_NAME;
    }

    public static int dpToPixels(float dp) {
        // Uses the app context's display metrics and rounds; for example, 16 dp at density 2 gives
        // 32 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                GallezaApp.getContext().getResources().getDisplayMetrics()));
    }

    /**
     * Haversine distance between two points, in kilometres.
     */
    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2.0), 2.0)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2.0), 2.0);
        // The atan2 form stays accurate for tiny and large distances. One degree of latitude along
        // a meridian gives 6367 × 0.017453 ≈ 111.1 km.
        return EARTH_RADIUS * 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
    }

    /**
     * The preorder price of the cursor row with the currency; a missing preorderPrice column gives 0.
     */
    public static String getPreorderPrice(Cursor cursor, TestPrice price) {
        int column = cursor.getColumnIndex("preorderPrice");
        // getInt drops any fraction, so a stored 1500 with currency X gives "1500 X".
        int value = column != -1 ? cursor.getInt(column) : 0;
        return value + " " + price.currency;
    }

    public static String getPriceFromTestPrice(TestPrice price) {
        // Math.round rounds half up, so a price of 99.5 shows as 100.
        return Math.round(price.price) + " " + price.currency;
    }

    /**
     * Preorder guid (empty when none) and uzi type of the test in the cursor row.
     */
    public static GuidInfo getGuidForTest(Cursor cursor) {
        int column = cursor.getColumnIndex("guid");
        String guid = column != -1 ? cursor.getString(column) : null;
        column = cursor.getColumnIndex("type");
        // Only a type column equal to 4 sets the uzi flag; a missing column gives false.
        boolean uzi = column != -1 && cursor.getInt(column) == 4;
        return new GuidInfo(guid == null ? "" : guid, uzi);
    }

    /**
     * The guid is never null, because getGuidForTest maps null to an empty string, so hasGuid is a
     * plain emptiness test.
     */
    public static class GuidInfo {
        public final String guid;
        private final boolean uziType;

        public GuidInfo(String guid, boolean uziType) {
            this.guid = guid;
            this.uziType = uziType;
        }

        public boolean hasGuid() {
            return !guid.isEmpty();
        }

        public boolean isUziType() {
            return uziType;
        }
    }

    /**
     * Ids as SQL-quoted strings joined by commas, for an "IN (...)" clause: 'a','b'.
     */
    public static String handleItemIdList(Collection<String> ids) {
        List<String> quoted = new ArrayList<>();
        for (String id : ids) {
            // sqlEscapeString adds the quotes and doubles inner ones, so o'k becomes 'o''k'. An
            // empty collection yields an empty string.
            quoted.add(DatabaseUtils.sqlEscapeString(id));
        }
        return TextUtils.join(",", quoted);
    }

    /**
     * Ids joined by commas, for the productIds request parameter: a,b.
     */
    public static String handleItemIdListFromSet(Set<String> ids) {
        // Ids are not escaped, and their order follows the set's iteration order.
        return TextUtils.join(",", ids);
    }

    public static String handleItemIdListFromList(List<String> ids) {
        return TextUtils.join(",", ids);
    }

    public static boolean isActivityDestroyed(Activity activity) {
        // A null activity counts as destroyed, so callers can skip UI work with one check.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * The stored city with the given id in the given country, or null.
     */
    public static City fetchCityById(int cityId, Country country, DatabaseHelper dbHelper) {
        City city = null;
        // The query key is the id followed by the country's enum name, for example 12 followed by
        // that name. Only the first row is read, and the cursor is always closed when one is
        // returned.
        Cursor cursor = dbHelper.getCursor(new Queries().getCityDataById(cityId + country.name()));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                city = new City(cursor);
            }
            cursor.close();
        }
        return city;
    }
}
