/*
 * Response event delivering a list of GooglePlace results for a request, optionally with a token
 * for the next page.
 */
package ru.galleza.application.http.events.respond;

import java.util.List;

import ru.galleza.application.http.events.request.RequestEvent;
import ru.galleza.application.model.GooglePlace;

public class ObtainGooglePlacesEvent extends RespondEvent {
    private List<GooglePlace> data;
    /**
     * Stays null when the two-argument constructor is used, so getNextPageToken may return null
     * and handlers must check it.
     */
    private String nextPageToken;

    public ObtainGooglePlacesEvent(List<GooglePlace> data, String nextPageToken, RequestEvent requestEvent) {
        super(requestEvent);
        this.data = data;
        this.nextPageToken = nextPageToken;
    }

    public ObtainGooglePlacesEvent(List<GooglePlace> data, RequestEvent requestEvent) {
        super(requestEvent);
        this.data = data;
    }

    public List<GooglePlace> getData() {
        return data;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }
}
