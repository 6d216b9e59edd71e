/*
 * A response event that wraps a ResultFeedback value next to the originating request.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.model.api.ResultFeedback;
import ru.galleza.application.services.http.events.request.RequestEvent;

public class ConfirmPasswordFeedbackEvent extends RespondEvent {
    /**
     * Package-private, so it is reachable inside this package without the getter.
     */
    ResultFeedback dataSet;

    public ConfirmPasswordFeedbackEvent(RequestEvent event, ResultFeedback dataSet) {
        super(event);
        this.dataSet = dataSet;
    }

    public ResultFeedback getDataSet() {
        return dataSet;
    }
}
