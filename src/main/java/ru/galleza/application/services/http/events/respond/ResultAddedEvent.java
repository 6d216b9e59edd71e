/*
 * A response event that wraps a ResultFeedback value next to the originating request.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.model.api.ResultFeedback;
import ru.galleza.application.services.http.events.request.RequestEvent;

public class ResultAddedEvent extends RespondEvent {

    private ResultFeedback dataSet;

    public ResultAddedEvent(RequestEvent event, ResultFeedback dataSet) {
        super(event);
        this.dataSet = dataSet;
    }

    public ResultFeedback getDataSet() {
        return dataSet;
    }
}
