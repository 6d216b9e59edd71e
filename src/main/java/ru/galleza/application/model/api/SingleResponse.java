/*
 * Generic envelope: getData returns the inner object of type T, or null when data was absent.
 */
package ru.galleza.application.model.api;

/**
 * A single object reply: {"data":{...}}.
 */
public class SingleResponse<T> {

    private T data;

    public T getData() {
        return data;
    }
}
