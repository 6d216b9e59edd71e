/*
 * Progress report for a running request, carrying either a numeric amount or a text message.
 */
package ru.galleza.application.http.events.progress;

import ru.galleza.application.http.events.request.RequestEvent;

public class RequestProgressEvent extends AbstractProgressEvent {

    /**
     * Each constructor sets only one of progress and message, so the other keeps its default of 0
     * or null. Worker.publishProgress uses the message form.
     */
    protected long progress;
    protected String message;

    public RequestProgressEvent(double timestamp, RequestEvent request, String message) {
        super(timestamp, request);
        this.message = message;
    }

    public RequestProgressEvent(double timestamp, RequestEvent request, long progress) {
        super(timestamp, request);
        this.progress = progress;
    }

    public long getProgress() {
        return progress;
    }

    public String getMessage() {
        return message;
    }

}
