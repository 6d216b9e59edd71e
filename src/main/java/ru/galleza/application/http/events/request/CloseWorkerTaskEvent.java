/*
 * Empty marker type outside the RequestEvent hierarchy; only its type carries meaning.
 */
package ru.galleza.application.http.events.request;

public class CloseWorkerTaskEvent {

}
