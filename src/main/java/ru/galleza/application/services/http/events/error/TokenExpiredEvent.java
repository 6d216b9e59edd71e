/*
 * An empty marker event; its type alone carries the signal.
 */
package ru.galleza.application.services.http.events.error;

public class TokenExpiredEvent {
}
