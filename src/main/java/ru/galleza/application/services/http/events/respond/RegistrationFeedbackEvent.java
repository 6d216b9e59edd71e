/*
 * A response event that wraps a RegistrationFeedback value next to the originating request.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.model.api.RegistrationFeedback;
import ru.galleza.application.services.http.events.request.RequestEvent;

public class RegistrationFeedbackEvent extends RespondEvent
{
    private RegistrationFeedback dataSet;


    public RegistrationFeedbackEvent(RequestEvent event, RegistrationFeedback dataSet)
    {
        super(event);
        this.dataSet = dataSet;
    }

    public RegistrationFeedback getDataSet()
    {
        return dataSet;
    }
}
