/*
 * Response event handing the ResultFeedback of a password confirmation request to handlers; the
 * field is package-visible and set by the constructor.
 */
package ru.galleza.application.http.events.respond;

import ru.galleza.application.http.events.request.RequestEvent;
import ru.galleza.application.model.api.ResultFeedback;

public class ConfirmPasswordFeedbackEvent extends RespondEvent {
    public ConfirmPasswordFeedbackEvent(RequestEvent requestEvent, ResultFeedback dataSet) {
        super(requestEvent);
        this.dataSet = dataSet;
    }

    ResultFeedback dataSet;

    public ResultFeedback getDataSet() {
        return dataSet;
    }
}
