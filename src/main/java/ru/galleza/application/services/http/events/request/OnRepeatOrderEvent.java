/*
 * Request whose country, product ids, contact id, office id and office name are set once in the
 * constructor and then exposed only through getters, with no setters.
 */
package ru.galleza.application.services.http.events.request;

public class OnRepeatOrderEvent extends RequestEvent {
    private String country;
    /**
     * Product ids are kept as one string; this class neither splits nor checks it.
     */
    private String productsIds;
    private String contactId;
    private String officeId;
    private String officeName;

    public OnRepeatOrderEvent(long requestCode, String country, String productsIds, String contactId,
            String officeId, String officeName) {
        super(requestCode);
        this.country = country;
        this.productsIds = productsIds;
        this.contactId = contactId;
        this.officeId = officeId;
        this.officeName = officeName;
    }

    public String getCountry() {
        return country;
    }

    public String getProductsIds() {
        return productsIds;
    }

    public String getContactId() {
        return contactId;
    }

    public String getOfficeId() {
        return officeId;
    }

    public String getOfficeName() {
        return officeName;
    }
}
