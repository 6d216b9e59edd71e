/*
 * Request carrying a single int test id, fixed at construction.
 */
package ru.galleza.application.services.http.events.request;

public class OnGetTestEvent extends RequestEvent {

  private int testId;

  public OnGetTestEvent(long requestId, int testId) {
    super(requestId);
    this.testId = testId;
  }

  public int getTestId() {
    return testId;
  }
}
