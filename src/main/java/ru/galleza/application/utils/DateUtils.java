/*
 * Formats and parses dates with fixed patterns for birth dates, order history, readable dates and
 * the server's year-month-day form. It also reports whether 90 seconds have passed since the last
 * stored SMS confirmation for a login.
 */
package ru.galleza.application.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.galleza.application.model.LastSmsCodeInfo;

public class DateUtils {
    public static final String BIRTHDATE_MASK                =  "dd.MM.yyyy" ;
    public static final String ORDER_HISTORY_MASK            =  "dd.MM.yyyy HH:mm";
    public static final String USER_FRIENDLY_MASK            =  "dd MMMM yyyy";
    /**
     * The shared formatters use the default locale, so the month names produced by
     * USER_FRIENDLY_MASK follow the device language.
     */
    public static final DateFormat BIRTH_DATE_FORMAT         =  new SimpleDateFormat(BIRTHDATE_MASK) ;
    private static final DateFormat ORDER_HISTORY_FORMAT     =  new SimpleDateFormat(ORDER_HISTORY_MASK);
    private static final DateFormat USER_FRIENDLY_FORMAT     =  new SimpleDateFormat(USER_FRIENDLY_MASK);
    private static final DateFormat SERVER_BIRTH_DATE        =  new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Returns null instead of throwing when the text does not match dd.MM.yyyy.
     */
    public static Date parseBirthDate(String date) {
        try {
            return BIRTH_DATE_FORMAT.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String formatUserFriandly(Date date) {
        return USER_FRIENDLY_FORMAT.format(date);
    }

    public static String formatOrderHistory(Date date){
        return ORDER_HISTORY_FORMAT.format(date);
    }

    public static String formatBirthDate(Date date) {
        return BIRTH_DATE_FORMAT.format(date);
    }

    /**
     * Returns false only when the stored login matches current_login, or is null, and fewer than
     * 90 whole seconds separate now from the stored millisecond time; for example, 60 s gives
     * false and 90 s gives true. A null current_login or no stored info gives true.
     */
    public static boolean checkSmsCode(Settings settings, String current_login) {
        if (current_login == null) {
            return true;
        }
        Date now = Calendar.getInstance().getTime();
        LastSmsCodeInfo lastInfo = settings.getUserLastConfirmTime();
        if (lastInfo == null) {
            return true;
        }
        String login = lastInfo.login;
        if (login != null)
            if (!login.equals(current_login)) {
                return true;
            }
        Date lastSmsCodeDate = new Date(lastInfo.lastSmsConfirmDate);
        // Integer division truncates, so 89.9 s counts as 89; a stored time in the future gives a
        // negative value and therefore false.
        long diffInSec = (now.getTime() - lastSmsCodeDate.getTime()) / 1000;
        if (diffInSec < 90) {
            return false;
        }
        return true;
    }

    public static String getNowString(){
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(ORDER_HISTORY_MASK);
        return simpleDateFormat.format(date);
    }

    public static String formatBirthDateForServer(Date birthDate) {
        return SERVER_BIRTH_DATE.format(birthDate);
    }
}
