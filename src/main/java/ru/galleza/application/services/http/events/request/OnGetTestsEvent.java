/*
 * Request carrying an untyped Object array of ids, returned as the same reference.
 */
package ru.galleza.application.services.http.events.request;

public class OnGetTestsEvent extends RequestEvent {

  private Object[] ids;

  public OnGetTestsEvent(long requestId, Object[] ids) {
    super(requestId);
    this.ids = ids;
  }

  public Object[] getIds() {
    return ids;
  }
}
