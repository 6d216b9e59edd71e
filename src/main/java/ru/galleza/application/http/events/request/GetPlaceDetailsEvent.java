/*
 * Request event carrying a single place id together with the caller's request code.
 */
package ru.galleza.application.http.events.request;

public class GetPlaceDetailsEvent extends RequestEvent {

    public String placeId;

    public GetPlaceDetailsEvent(long requestCode, String placeId) {
        super(requestCode);

        this.placeId = placeId;
    }
}
