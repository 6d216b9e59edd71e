/*
 * Carries the errors passed to Worker.handleApiError together with the request that caused them.
 * Because it is Serializable, the request and the error objects must also be serializable for the
 * event to be serialized.
 */
package ru.galleza.application.http.error_events;

import java.io.Serializable;
import java.util.List;

import ru.galleza.application.http.events.request.RequestEvent;
import ru.galleza.application.model.ApiError;

public class ApiErrorEvent implements Serializable{
    private List<ApiError> errors;

    public List<ApiError> getErrors() {
        return errors;
    }

    private RequestEvent parentEvent;

    public ApiErrorEvent(RequestEvent parentEvent, List<ApiError> errors) {
        this.parentEvent = parentEvent;
        this.errors = errors;
    }


    public RequestEvent getParentEvent() {
        return parentEvent;
    }
}
