/*
 * Request that carries a city id, a country, a locale and an UpdationMode. The mode is final and
 * can be ForceReset, Reset or Normal.
 */
package ru.galleza.application.http.events.request;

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
     * This class only stores the chosen mode and does not act on it, so any behavior that depends
     * on the mode belongs to whatever reads getMode.
     */
    public static enum UpdationMode {
        ForceReset,
        Reset,
        Normal
    }
}
