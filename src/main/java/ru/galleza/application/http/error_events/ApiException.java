package ru.galleza.application.http.error_events;

/**
 * Extends Throwable, so it is checked. The error handler builds
 * ru.galleza.application.http.ApiException instead.
 */
public class ApiException extends Throwable {
	public ApiException(String detailMessage) {
		super(detailMessage);
	}
}
