/*
 * Response event carrying geocoder Address results for a request; its constructor takes the list
 * first and the request event second, unlike most response events here.
 */
package ru.galleza.application.http.events.respond;

import java.util.List;

import ru.galleza.application.http.events.request.RequestEvent;
import ru.galleza.application.model.Address;

public class ObtainGeocoderAddressesEvent extends RespondEvent {

    public ObtainGeocoderAddressesEvent(List<Address> data, RequestEvent requestEvent) {
        super(requestEvent);
        this.data = data;
    }

    private List<Address> data;

    public List<Address> getData() {
        return data;
    }
}
