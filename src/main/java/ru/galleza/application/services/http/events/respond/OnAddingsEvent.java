/*
 * A response event that carries an ArrayList of TestPrice as its addings, returned as the same
 * reference.
 */
package ru.galleza.application.services.http.events.respond;

import java.util.ArrayList;

import ru.galleza.application.model.TestPrice;
import ru.galleza.application.services.http.events.request.RequestEvent;

public class OnAddingsEvent extends RespondEvent {

    private ArrayList<TestPrice> addings;

    public OnAddingsEvent(RequestEvent requestEvent, ArrayList<TestPrice> addings) {
        super(requestEvent);
        this.addings = addings;
    }

    public ArrayList<TestPrice> getAddings() {
        return addings;
    }
}
