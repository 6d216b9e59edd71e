/*
 * Checked throwable that carries only a message; ApiCallback treats it as an API error cause.
 */
package ru.galleza.application.http;

public class ApiException extends Throwable {
    public ApiException(String detailMessage) {
        super(detailMessage);
    }
}
