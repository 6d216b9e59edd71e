/*
 * Records the result of loading cities: the country concerned, a success flag, and a ForbiddenCity
 * status that the setter can change later.
 */
package ru.galleza.application.model;

import ru.galleza.application.R;

public class CityLoadRequestStatus {

    private Country country;
    private boolean isOK;
    /**
     * The NONE initializer is overwritten by the constructor argument, so passing null leaves
     * status null.
     */
    private ForbiddenCity status = ForbiddenCity.NONE;

    public CityLoadRequestStatus(Country country, boolean isOK, ForbiddenCity status) {
        this.country = country;
        this.isOK = isOK;
        this.status = status;
    }

    public void setStatus(ForbiddenCity status) {
        this.status = status;
    }

    public ForbiddenCity getStatus() {
        return status;
    }

    public Country getCountry() {
        return country;
    }

    public boolean isOK() {
        return isOK;
    }

    public enum ForbiddenCity {
        /**
         * CRIMEA carries a string resource id for its message, while NONE holds -1 in place of a
         * resource id.
         */
        CRIMEA(R.string.crimea_forbid), NONE(-1);
        private final int getStringRes;

        ForbiddenCity(int getStringRes) {
            this.getStringRes = getStringRes;
        }

        public int getStringRes() {
            return getStringRes;
        }
    }


}
