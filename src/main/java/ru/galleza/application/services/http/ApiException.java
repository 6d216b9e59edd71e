/*
 * A Throwable with a message that ApiCallback.failure treats as an API error cause.
 */
package ru.galleza.application.services.http;

public class ApiException extends Throwable {
    public ApiException(String msg) {
        super(msg);
    }
}
