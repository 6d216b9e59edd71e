/*
 * Marks the start of a request; Worker posts it through its Handler before doAsync runs.
 */
package ru.galleza.application.http.events.progress;

import ru.galleza.application.http.events.request.RequestEvent;

public class RequestStartsEvent extends AbstractProgressEvent {

	public RequestStartsEvent(double timestamp,	RequestEvent initialEventl) {
		super(timestamp, initialEventl);
	}

}
