/*
 * A response event that carries a list of GooglePlace and an optional next-page token. The token
 * stays null when the two-argument constructor is used, so a null token is how readers see that no
 * further page was supplied.
 */
package ru.galleza.application.services.http.events.respond;

import java.util.List;

import ru.galleza.application.model.GooglePlace;
import ru.galleza.application.services.http.events.request.RequestEvent;

public class ObtainGooglePlacesEvent extends RespondEvent {

    private List<GooglePlace> data;
    private String            nextPageToken;

    public ObtainGooglePlacesEvent(List<GooglePlace> data, String nextPageToken, RequestEvent requestEvent) {
        super(requestEvent);
        this.data          = data;
        this.nextPageToken = nextPageToken;
    }

    /**
     * This constructor leaves nextPageToken null, so getNextPageToken returns null for events
     * built here.
     */
    public ObtainGooglePlacesEvent(List<GooglePlace> data, RequestEvent requestEvent) {
        super(requestEvent);
        this.data =  data;
    }

    public List<GooglePlace> getData() {
        return data;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }
}
