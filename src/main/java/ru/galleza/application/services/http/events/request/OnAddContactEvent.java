/*
 * Request linking a contact id to an order id; both strings are stored as given and only read back
 * through getters.
 */
package ru.galleza.application.services.http.events.request;

public class OnAddContactEvent extends RequestEvent {

  private String contactId;
  private String orderId;

  public OnAddContactEvent(long requestId, String contactId, String orderId) {
    super(requestId);

    this.contactId = contactId;
    this.orderId = orderId;
  }

  public String getContactId() {
    return contactId;
  }

  public String getOrderId() {
    return orderId;
  }
}
