/*
 * Bundles three results of one sync request, the user profile, the configuration and the owner
 * list, into a single response event so a handler receives them together. Each value is set in the
 * constructor and read through its own getter. The references are stored as passed and are not
 * checked for null.
 */
package ru.galleza.application.http.events.respond;

import java.util.List;

import ru.galleza.application.http.events.request.RequestEvent;
import ru.galleza.application.model.api.ProfileInfo;
import ru.galleza.application.model.api.profile.Configuration;
import ru.galleza.application.model.api.profile.OwnerData;

public class AfterGetSyncDataEvent extends RespondEvent {
    public AfterGetSyncDataEvent(RequestEvent event, ProfileInfo profile, Configuration configuration, List<OwnerData> owners) {
        super(event);
        this.profile = profile;
        this.configuration = configuration;
        this.owners = owners;
    }
    private List<OwnerData> owners;

    public List<OwnerData> getOwners() {
        return owners;
    }

    private Configuration configuration;

    public Configuration getConfiguration() {
        return configuration;
    }

    private ProfileInfo profile;

    public ProfileInfo getProfile() {
        return profile;
    }
}
