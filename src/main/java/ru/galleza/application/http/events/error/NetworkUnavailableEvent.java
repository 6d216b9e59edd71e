/*
 * Holds a single request event, available through getRequestEvent; the field is protected, so
 * subclasses can set it.
 */
package ru.galleza.application.http.events.error;

import ru.galleza.application.http.events.request.RequestEvent;

public class NetworkUnavailableEvent {


	protected RequestEvent requestEvent;

	public RequestEvent getRequestEvent() {
		return requestEvent;
	}

	public NetworkUnavailableEvent(RequestEvent event) {
		requestEvent = event;
	}

}
