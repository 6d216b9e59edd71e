/*
 * A response event that carries the OwnerData list handed over by the sender. The getter returns
 * that same list reference, so any change one reader makes to it is seen by every other holder.
 */
package ru.galleza.application.services.http.events.respond;

import java.util.List;

import ru.galleza.application.model.api.profile.OwnerData;
import ru.galleza.application.services.http.events.request.RequestEvent;

public class AfterGetAvailableOwnersEvent extends RespondEvent {
    private List<OwnerData> dataSet;

    public AfterGetAvailableOwnersEvent(RequestEvent requestEvent, List<OwnerData> dataSet) {
        super(requestEvent);
        this.dataSet = dataSet;
    }

    public List<OwnerData> getDataSet() {
        return dataSet;
    }
}
