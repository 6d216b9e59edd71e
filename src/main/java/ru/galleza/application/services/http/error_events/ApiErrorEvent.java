/*
 * Carries the server errors for a failed request together with the request event that caused them,
 * so bus subscribers can tell which request failed. The list is stored as passed, without copying.
 */
package ru.galleza.application.services.http.error_events;

import java.io.Serializable;
import java.util.List;

import ru.galleza.application.model.ApiError;
import ru.galleza.application.services.http.events.request.RequestEvent;

public class ApiErrorEvent implements Serializable {

    private List<ApiError> errors;
    private RequestEvent parentEvent;

    public List<ApiError> getErrors() {
        return errors;
    }

    public ApiErrorEvent(RequestEvent parentEvent, List<ApiError> apiErrors) {
        this.parentEvent = parentEvent;
        errors = apiErrors;
    }

    public RequestEvent getParentEvent() {
        return parentEvent;
    }
}
