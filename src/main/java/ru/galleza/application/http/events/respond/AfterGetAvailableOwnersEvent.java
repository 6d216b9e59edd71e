/*
 * Response event handing the OwnerData list returned for a request to its handlers, linked to that
 * request through the RespondEvent base for request-code matching.
 */
package ru.galleza.application.http.events.respond;

import java.util.List;

import ru.galleza.application.http.events.request.RequestEvent;
import ru.galleza.application.model.api.profile.OwnerData;

public class AfterGetAvailableOwnersEvent extends RespondEvent {
    public AfterGetAvailableOwnersEvent(RequestEvent requestEvent, List<OwnerData> dataSet) {
        super(requestEvent);
        this.dataSet = dataSet;
    }

    private List<OwnerData> dataSet;

    public List<OwnerData> getDataSet() {
        return dataSet;
    }
}
