/*
 * Request describing a database table update for a city id, country and locale, plus a mode from
 * the nested enum; every value comes from the constructor.
 */
package ru.galleza.application.services.http.events.request;

public class OnUpdateDBTablesEvent extends RequestEvent {

    private int cityId;
    private String country;
    private String locale;

    private final UpdationMode mode;

    public OnUpdateDBTablesEvent(long requestCode, int cityId, String country, String locale, UpdationMode mode) {
        super(requestCode);

        this.cityId = cityId;
        this.country = country;
        this.locale = locale;
        this.mode = mode;
    }

    public int getCityId() {
        return cityId;
    }

    public String getCountry() {
        return country;
    }

    public String getLocale() {
        return locale;
    }

    public UpdationMode getMode() {
        return mode;
    }

    /**
     * This class only stores the chosen mode; how each mode is handled is left to the code that
     * reads getMode.
     */
    public enum UpdationMode {
        ForceReset,

        Reset,

        Normal
    }
}
