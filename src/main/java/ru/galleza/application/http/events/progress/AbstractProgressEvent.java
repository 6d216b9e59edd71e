/*
 * Base of the start, stop and progress events: it keeps the request they belong to and a
 * timestamp. Worker passes System.currentTimeMillis(), widened to double.
 */
package ru.galleza.application.http.events.progress;

import ru.galleza.application.http.events.request.RequestEvent;

public abstract class AbstractProgressEvent<T> {
	
	protected double timestamp;
	
	protected RequestEvent initialEvent;
	
	public AbstractProgressEvent(double timestamp, RequestEvent initialEvent) {
		this.timestamp = timestamp;
		this.initialEvent = initialEvent;
	}

	public RequestEvent getInitialEvent() {
		return initialEvent;
	}
	
	public double getTimestamp() {
		return timestamp;
	}
}
