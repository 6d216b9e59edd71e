/*
 * A response event that bundles three results of one request: the user's ProfileInfo, a
 * Configuration and a list of OwnerData. All three are set once in the constructor and returned as
 * the same references, with no copying and no null checks.
 */
package ru.galleza.application.services.http.events.respond;

import java.util.List;

import ru.galleza.application.model.api.ProfileInfo;
import ru.galleza.application.model.api.profile.Configuration;
import ru.galleza.application.model.api.profile.OwnerData;
import ru.galleza.application.services.http.events.request.RequestEvent;

public class AfterGetSyncDataEvent extends RespondEvent {

    private ProfileInfo profile;
    private Configuration configuration;
    private List<OwnerData> owners;

    /**
     * Each argument is stored exactly as given, so a null here reaches the matching getter
     * unchanged.
     */
    public AfterGetSyncDataEvent(RequestEvent requestEvent, ProfileInfo profile,
                                 Configuration configuration, List<OwnerData> owners) {
        super(requestEvent);
        this.profile = profile;
        this.configuration = configuration;
        this.owners = owners;
    }

    public List<OwnerData> getOwners() {
        return owners;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public ProfileInfo getProfile() {
        return profile;
    }
}
