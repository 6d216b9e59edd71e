/*
 * Request to create a contact from a CreatePatientBody, tied to an order id and a country loyalty
 * code. The id and code are final; the body has no setter and is held as the reference passed in.
 */
package ru.galleza.application.services.http.events.request;

import ru.galleza.application.model.api.CreatePatientBody;

public class OnCreateContactEvent extends RequestEvent {

  private CreatePatientBody patientBody;
  private final String orderId;
  private final String countryLoyaltyCode;

  public OnCreateContactEvent(long requestId, CreatePatientBody patientBody, String orderId, String countryLoyaltyCode) {
    super(requestId);
    this.patientBody = patientBody;
    this.orderId = orderId;
    this.countryLoyaltyCode = countryLoyaltyCode;
  }

  public CreatePatientBody getPatientBody() {
    return patientBody;
  }

  public String getOrderId() {
    return orderId;
  }

  public String getCountryLoyaltyCode() {
    return countryLoyaltyCode;
  }
}
