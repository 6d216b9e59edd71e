/*
 * Integer request codes, grouped into hundreds by purpose: 1201–1216 for login, password,
 * registration and result requests, 1301–1302 for city loading and database update, 1401–1402 for
 * the VND and doctor requests, and 1502–1503 for profile info and the dynamics display. No value
 * repeats within the class.
 */
package ru.galleza.application.services.http;

public class RequestCodesConstants {
    
    /**
     * Запросы авторизации    1200 - 1299
     */
    public static final int FACEBOOK_REQUEST = 1201;
    public static final int ODNOKLASSNIKI_REQUEST = 1202;
    public static final int VKONTAKTE_REQUEST = 1203;
    public static final int EMAIL_AUTH_REQUEST = 1204;


    public static final int RESTORE_PASSWORD_REQUEST = 1205;
    public static final int CONFIRM_RESTORE_PASSWORD = 1207;
    /**
     * Values don't follow declaration order: 1206 is declared after 1207, and 1216 comes before
     * 1210–1215, so check existing values rather than positions when adding a code.
     */
    public static final int REGISTRATION_REQUEST = 1206;
    public static final int REGISTRATION_BY_INZ_REQUEST = 1208;

    public final static int SEND_TOKEN_REQUEST = 1209;
    public final static int GET_RESULT_LIST_REQUEST = 1216;
    public final static int ADD_RESULT_REQUEST = 1210;
    public final static int ADD_RELATIVE_RESULT_REQUEST = 1211;
    public final static int SHOW_INZ_REQUEST = 1212;
    public final static int SHOW_RESULT_REQUEST = 1213;
    public final static int SHOW_DYNAMICS_REQUEST = 1214;
    public final static int DOWNLOAD_PDF_REQUEST = 1215;

    public static final int ON_LOAD_CITIES = 1301;
    public static final int ON_UPDATE_DB = 1302;

    public static final int GET_VND_REQUEST = 1401;
    public static final int SEND_DOCTOR_REQUEST = 1402;

    public static final int GET_PROFILE_INFO = 1502;

    public static final int IS_SHOW_DYNAMIC_REQUEST = 1503;

}
