/*
 * Request holding the country, product ids and an office-change flag for setting up an order; all
 * three are set in the constructor and only read afterward.
 */
package ru.galleza.application.services.http.events.request;

public class OnSetupOrderEvent extends RequestEvent {
    private String country;
    private String productsIds;
    private boolean changeOffice;

    public OnSetupOrderEvent(long requestCode, String country, String productsIds, boolean changeOffice) {
        super(requestCode);
        this.country = country;
        this.productsIds = productsIds;
        this.changeOffice = changeOffice;
    }

    public String getCountry() {
        return country;
    }

    public String getProductsIds() {
        return productsIds;
    }

    public boolean isChangeOffice() {
        return changeOffice;
    }
}
