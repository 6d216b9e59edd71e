/*
 * Marks the end of a request; Worker posts it from a finally block, whatever the outcome.
 */
package ru.galleza.application.http.events.progress;

import ru.galleza.application.http.events.request.RequestEvent;

public class RequestStopsEvent extends AbstractProgressEvent {
	

	public RequestStopsEvent(double timestamp,	RequestEvent initialEventl) {
		super(timestamp, initialEventl);
	}

}
