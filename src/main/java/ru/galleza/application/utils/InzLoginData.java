/*
 * Holds an order id, birth day, month and year, and surname as strings. It saves and loads one
 * such record as Gson JSON under a single key in the package-named private preferences, and each
 * save replaces the earlier record.
 */
package ru.galleza.application.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import ru.galleza.application.GallezaApp;

public class InzLoginData {

    private static final String INZ_LOGIN_DATA_ID = "INZ_LOGIN_DATA_ID";

    private String orderId;
    private String birthDay;
    private String birthMonth;
    private String birthYear;
    private String surname;

    public InzLoginData(String orderId, String birthDay, String birthMonth, String birthYear,
                        String surname) {
        this.orderId = orderId;
        this.birthDay = birthDay;
        this.birthMonth = birthMonth;
        this.birthYear = birthYear;
        this.surname = surname;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getBirthDay() {
        return birthDay;
    }

    public String getBirthMonth() {
        return birthMonth;
    }

    public String getBirthYear() {
        return birthYear;
    }

    public String getSurname() {
        return surname;
    }

    /**
     * Serializes the whole object through Gson and commits synchronously, overwriting the previous
     * value.
     */
    public static void storeInzLoginData(InzLoginData data) {
        Context context = GallezaApp.getContext();
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(INZ_LOGIN_DATA_ID, convertInzLoginDataToJson(data));
        editor.commit();
    }

    public static InzLoginData getInzLoginData() {
        Context context = GallezaApp.getContext();
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String jsonData = prefs.getString(INZ_LOGIN_DATA_ID, "");
        InzLoginData data = convertJsonToInzLoginData(jsonData);
        return data;
    }

    /**
     * Field names become the JSON keys, for example {"orderId":...,"surname":...}; Gson leaves out
     * null fields by default.
     */
    public static String convertInzLoginDataToJson(InzLoginData data) {
        Gson gson = new Gson();
        return gson.toJson(data);
    }

    /**
     * Gson fills fields by name, so renaming a field breaks reading records saved before the
     * rename.
     */
    public static InzLoginData convertJsonToInzLoginData(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, InzLoginData.class);
    }
}
