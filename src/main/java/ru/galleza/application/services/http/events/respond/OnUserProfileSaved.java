/*
 * A response event that carries the ProfileInfo returned for the originating request, stored in a
 * final field.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.model.api.ProfileInfo;
import ru.galleza.application.services.http.events.request.RequestEvent;

public class OnUserProfileSaved extends RespondEvent {

    private final ProfileInfo profile;

    public OnUserProfileSaved(RequestEvent requestEvent, ProfileInfo profileInfo) {
        super(requestEvent);
        this.profile = profileInfo;
    }

    public ProfileInfo getProfile() {
        return profile;
    }
}
