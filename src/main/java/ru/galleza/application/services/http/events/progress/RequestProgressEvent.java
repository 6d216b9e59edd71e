/*
 * Progress notice that carries either a text message or a numeric progress value, depending on
 * which constructor was used.
 */
package ru.galleza.application.services.http.events.progress;

import ru.galleza.application.services.http.events.request.RequestEvent;

public class RequestProgressEvent extends AbstractProgressEvent {

  protected long progress;
  protected String message;

  public RequestProgressEvent(double timestamp, RequestEvent initialEvent, String message) {
    super(timestamp, initialEvent);
    this.message = message;
  }

  /**
   * Numeric form: message stays null, just as progress stays 0 in the message form, so a listener
   * must check which one was filled.
   */
  public RequestProgressEvent(double timestamp, RequestEvent initialEvent, long progress) {
    super(timestamp, initialEvent);
    this.progress = progress;
  }

  public long getProgress() {
    return progress;
  }

  public String getMessage() {
    return message;
  }
}
