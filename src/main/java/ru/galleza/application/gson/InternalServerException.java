/*
 * Unchecked exception carrying only a message, so it can be thrown without a throws clause.
 */
package ru.galleza.application.gson;

public class InternalServerException extends RuntimeException{
    public InternalServerException(String message) {
        super(message);
    }
}
