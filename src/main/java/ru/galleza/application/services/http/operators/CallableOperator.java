/*
 * Contract for a deferred request: call() starts it, and getEvent() exposes the request event it
 * serves.
 */
package ru.galleza.application.services.http.operators;

import ru.galleza.application.services.http.events.request.ReqIdBasedEvent;

public interface CallableOperator {
    void call();
    ReqIdBasedEvent getEvent();
}
