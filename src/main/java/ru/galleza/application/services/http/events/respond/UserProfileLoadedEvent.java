/*
 * Response event that carries a loaded ProfileInfo to bus subscribers, linked through the
 * RespondEvent base to the RequestEvent that asked for it.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.model.api.ProfileInfo;
import ru.galleza.application.services.http.events.request.RequestEvent;

public class UserProfileLoadedEvent extends RespondEvent {

    private final ProfileInfo dataSet;

    public UserProfileLoadedEvent(RequestEvent event, ProfileInfo dataSet) {
        super(event);
        this.dataSet = dataSet;
    }

    public ProfileInfo getProfileInfo() {
        return dataSet;
    }
}
