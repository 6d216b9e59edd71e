/*
 * Response event delivering a TestPrice list of additions for a request; the list is stored as
 * passed, not copied.
 */
package ru.galleza.application.http.events.respond;

import java.util.ArrayList;

import ru.galleza.application.http.events.request.RequestEvent;
import ru.galleza.application.model.TestPrice;

public class OnAddingsEvent extends RespondEvent {
    private ArrayList<TestPrice> addings;

    public OnAddingsEvent(RequestEvent initial, ArrayList<TestPrice> addings) {
        super(initial);
        this.addings = addings;
    }

    public ArrayList<TestPrice> getAddings() {
        return addings;
    }
}
