/*
 * Request carrying a single final office id, set at construction and read through getOfficeId.
 */
package ru.galleza.application.services.http.events.request;

public class OnCheckOfficeEvent extends RequestEvent {

  private final String officeId;

  public OnCheckOfficeEvent(long requestId, String officeId) {
    super(requestId);
    this.officeId = officeId;
  }

  public String getOfficeId() {
    return officeId;
  }
}
