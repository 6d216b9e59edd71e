/*
 * Answers a request with the loaded ProfileInfo. The reference is final and set once in the
 * constructor, so the event always carries the same profile.
 */
package ru.galleza.application.http.events.respond;

import ru.galleza.application.http.events.request.RequestEvent;
import ru.galleza.application.model.api.ProfileInfo;

public class UserProfileLoadedEvent extends RespondEvent {

    private final ProfileInfo dataSet;

    public UserProfileLoadedEvent(RequestEvent initial, ProfileInfo dataSet) {
        super(initial);
        this.dataSet = dataSet;
    }

    public ProfileInfo getProfileInfo() {
        return dataSet;
    }


}
