/*
 * An empty marker event whose type alone is the signal.
 */
package ru.galleza.application.services.http.events.request;

public class CloseWorkerTaskEvent {
}
