/*
 * A response event that carries an ArrayList of TestPrice supplied by the sender.
 */
package ru.galleza.application.services.http.events.respond;

import java.util.ArrayList;

import ru.galleza.application.model.TestPrice;
import ru.galleza.application.services.http.events.request.RequestEvent;

public class AfterGetTestsEvent extends RespondEvent {
    /**
     * The field has package-private access, so classes in this package can read or replace it
     * directly without going through the getter.
     */
    ArrayList<TestPrice> tests;

    public AfterGetTestsEvent(RequestEvent requestEvent, ArrayList<TestPrice> tests) {
        super(requestEvent);
        this.tests = tests;
    }

    public ArrayList<TestPrice> getTests() {
        return tests;
    }
}
