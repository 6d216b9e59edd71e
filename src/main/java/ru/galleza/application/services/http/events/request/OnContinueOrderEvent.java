/*
 * Immutable request carrying an order id, a country loyalty code, a tests string, a contact id, an
 * office id and name, and whether the office was changed. All fields are final and set once, with
 * no validation, so any string may be null.
 */
package ru.galleza.application.services.http.events.request;

public class OnContinueOrderEvent extends RequestEvent {

  private final String countryLoyaltyCode;
  private final String testsString;
  private final String contactId;
  private final String officeId;
  private final String orderId;
  private final String officeName;
  private final boolean officeChanged;

  /**
   * Parameter order differs from field order: orderId comes right after requestId and before the
   * loyalty code, so positional calls must follow this list.
   */
  public OnContinueOrderEvent(long requestId, String orderId, String countryLoyaltyCode, String testsString, String contactId, String officeId, String officeName, boolean officeChanged) {
    super(requestId);
    this.countryLoyaltyCode = countryLoyaltyCode;
    this.testsString = testsString;
    this.contactId = contactId;
    this.officeId = officeId;
    this.orderId = orderId;
    this.officeName = officeName;
    this.officeChanged = officeChanged;
  }

  public String getCountryLoyaltyCode() {
    return countryLoyaltyCode;
  }

  public String getTestsString() {
    return testsString;
  }

  public String getContactId() {
    return contactId;
  }

  public String getOfficeId() {
    return officeId;
  }

  public String getOrderId() {
    return orderId;
  }

  public String getOfficeName() {
    return officeName;
  }

  public boolean isOfficeChanged() {
    return officeChanged;
  }

}
