/*
 * Carries the RestorePasswordFeedback for a password restore request; the final field fixes the
 * payload at construction, and the base class keeps the request so handlers can match it by
 * request code.
 */
package ru.galleza.application.http.events.respond;

import ru.galleza.application.http.events.request.RequestEvent;
import ru.galleza.application.model.api.RestorePasswordFeedback;

/**
 * Событие, посылаемое в ответ на запрос на восстановления пароля
 */
public class RestorePasswordFeedbackEvent extends RespondEvent {
    public RestorePasswordFeedbackEvent(RequestEvent initial, RestorePasswordFeedback dataSet) {
        super(initial);
        this.dataSet = dataSet;
    }

    private final RestorePasswordFeedback dataSet;

    public RestorePasswordFeedback getDataSet() {
        return dataSet;
    }
}
