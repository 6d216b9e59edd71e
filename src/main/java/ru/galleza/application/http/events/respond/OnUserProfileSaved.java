/*
 * Response event handing back the ProfileInfo returned after a profile save request; the final
 * field keeps that reference fixed for the event's lifetime.
 */
package ru.galleza.application.http.events.respond;

import ru.galleza.application.http.events.request.RequestEvent;
import ru.galleza.application.model.api.ProfileInfo;

public class OnUserProfileSaved extends RespondEvent {
    public OnUserProfileSaved(RequestEvent requestEvent, ProfileInfo dataSet) {
        super(requestEvent);
        profile = dataSet;
    }

    private final ProfileInfo profile;

    public ProfileInfo getProfile() {
        return profile;
    }
}
