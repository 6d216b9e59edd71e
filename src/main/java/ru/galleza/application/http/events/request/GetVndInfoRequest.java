/*
 * Request carrying a city id, built with the fixed request code 1401 and marked silent as soon as
 * it is created.
 */
package ru.galleza.application.http.events.request;

public class GetVndInfoRequest extends RequestEvent {

    private int cityId;
    public GetVndInfoRequest(int cityId) {
        super(1401);
        isSilent = true;
        this.cityId = cityId;
    }

    public int getCityId(){
        return  cityId;
    }
}
