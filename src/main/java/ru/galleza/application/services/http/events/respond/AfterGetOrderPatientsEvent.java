/*
 * A response event that holds a map from String keys to OwnerData. It can be built in two ways:
 * with the map, where the cache flag stays false, or with only a cache flag, where the map stays
 * null. In the second case the setter can fill the map in later.
 */
package ru.galleza.application.services.http.events.respond;

import java.util.Map;

import ru.galleza.application.model.api.profile.OwnerData;
import ru.galleza.application.services.http.events.request.RequestEvent;

public class AfterGetOrderPatientsEvent extends RespondEvent {
    private Map<String, OwnerData> orderPatients;

    public Map<String, OwnerData> getOrderPatients() {
        return orderPatients;
    }

    public void setOrderPatients(Map<String, OwnerData> orderPatients) {
        this.orderPatients = orderPatients;
    }

    public AfterGetOrderPatientsEvent(RequestEvent requestEvent, Map<String, OwnerData> orderPatients) {
        super(requestEvent);
        this.orderPatients = orderPatients;
    }

    /**
     * This constructor passes the cache flag up to RespondEvent and leaves orderPatients null.
     * Readers must call the setter, or handle the null, before using the map.
     */
    public AfterGetOrderPatientsEvent(RequestEvent requestEvent, boolean loadedFromCache) {
        super(requestEvent, loadedFromCache);
    }
}
