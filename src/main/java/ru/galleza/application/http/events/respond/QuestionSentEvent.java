/*
 * Response event carrying the response returned for a sent question as a plain string, read
 * through getResponse.
 */
package ru.galleza.application.http.events.respond;

import ru.galleza.application.http.events.request.RequestEvent;

public class QuestionSentEvent extends RespondEvent {
    public QuestionSentEvent(RequestEvent initial, String out) {
        super(initial);
        this.out = out;
    }

    public String getResponse() {
        return out;
    }

    private final String out;
}
