/*
 * Argument-free request event that always uses the fixed request code 12.
 */
package ru.galleza.application.http.events.request;

public class GetAddingsEvent extends RequestEvent {

    public GetAddingsEvent() {
        super(12);
    }
}
