/*
 * Request carrying an office id together with an office name; both are final, so another office
 * needs a new event.
 */
package ru.galleza.application.services.http.events.request;

public class OnChangeOfficeRequest extends RequestEvent {

  private final String officeId;
  private final String officeName;

  public OnChangeOfficeRequest(long requestId, String officeId, String officeName) {
    super(requestId);
    this.officeId = officeId;
    this.officeName = officeName;
  }

  public String getOfficeId() {
    return officeId;
  }

  public String getOfficeName() {
    return officeName;
  }
}
