/*
 * A response event that carries a list of Address results. Its constructor takes the data first
 * and the request second, the reverse of most sibling events.
 */
package ru.galleza.application.services.http.events.respond;

import java.util.List;

import ru.galleza.application.model.Address;
import ru.galleza.application.services.http.events.request.RequestEvent;

public class ObtainGeocoderAddressesEvent extends RespondEvent {

    private List<Address> data;

    public ObtainGeocoderAddressesEvent(List<Address> data, RequestEvent requestEvent) {
        super(requestEvent);
        this.data = data;
    }

    public List<Address> getData() {
        return data;
    }
}
