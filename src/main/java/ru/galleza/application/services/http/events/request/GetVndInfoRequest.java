package ru.galleza.application.services.http.events.request;

public class GetVndInfoRequest extends RequestEvent {

  private int cityId;

  public GetVndInfoRequest(int cityId) {
    // Always uses request id 1401 and is always marked silent.
    super(1401L);
    isSilent = true;
    this.cityId = cityId;
  }

  public int getCityId() {
    return cityId;
  }
}
