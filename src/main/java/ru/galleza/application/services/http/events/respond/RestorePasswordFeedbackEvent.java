/*
 * A response event that holds a final RestorePasswordFeedback value next to the originating
 * request.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.model.api.RestorePasswordFeedback;
import ru.galleza.application.services.http.events.request.RequestEvent;

public class RestorePasswordFeedbackEvent extends RespondEvent
{
    private final RestorePasswordFeedback dataSet;

    public RestorePasswordFeedbackEvent(RequestEvent event, RestorePasswordFeedback dataSet)
    {
        super(event);
        this.dataSet = dataSet;
    }

    public RestorePasswordFeedback getDataSet()
    {
        return dataSet;
    }
}
