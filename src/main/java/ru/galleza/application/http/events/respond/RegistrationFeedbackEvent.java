/*
 * Response event passing the RegistrationFeedback for a registration request to handlers, together
 * with that request event for matching by request code.
 */
package ru.galleza.application.http.events.respond;

import ru.galleza.application.http.events.request.RequestEvent;
import ru.galleza.application.model.api.RegistrationFeedback;

public class RegistrationFeedbackEvent extends RespondEvent {
    public RegistrationFeedbackEvent(RequestEvent requestEvent, RegistrationFeedback dataSet) {
        super(requestEvent);
        this.dataSet = dataSet;
    }


    private RegistrationFeedback dataSet;

    public RegistrationFeedback getDataSet() {
        return dataSet;
    }
}
