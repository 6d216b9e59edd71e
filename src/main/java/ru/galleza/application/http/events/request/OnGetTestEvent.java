/*
 * Request event naming a single test by its integer id, alongside the caller's request code.
 */
package ru.galleza.application.http.events.request;

public class OnGetTestEvent extends RequestEvent {

    private int testId;

    public OnGetTestEvent(long requestCode, int testId) {
        super(requestCode);

        this.testId = testId;
    }

    public int getTestId() {
        return testId;
    }
}
