package ru.galleza.application.services.http.events.request;

import ru.galleza.application.services.http.RequestCodesConstants;

public class GetVndInfoRequest extends RequestEvent {

  private int cityId;

  public GetVndInfoRequest(int cityId) {
    // Always uses request id GET_VND_REQUEST and is always marked silent.
    super(RequestCodesConstants.GET_VND_REQUEST);
    isSilent = true;
    this.cityId = cityId;
  }

  public int getCityId() {
    return cityId;
  }
}
