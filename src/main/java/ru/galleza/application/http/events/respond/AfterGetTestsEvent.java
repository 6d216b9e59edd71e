/*
 * Response event delivering the TestPrice list loaded for a request; the list is kept as passed,
 * and its field is package-visible.
 */
package ru.galleza.application.http.events.respond;

import java.util.ArrayList;

import ru.galleza.application.http.events.request.RequestEvent;
import ru.galleza.application.model.TestPrice;

public class AfterGetTestsEvent extends RespondEvent {
    public AfterGetTestsEvent(RequestEvent requestEvent, ArrayList<TestPrice> tests) {
        super(requestEvent);
        this.tests = tests;
    }

    ArrayList<TestPrice> tests;

    public ArrayList<TestPrice> getTests() {
        return tests;
    }
}
