/*
 * City list request with three flags, all false by default. The shorter constructors delegate to
 * the full one with false for the omitted flags, and forceReset can be set only afterwards through
 * setForceReset.
 */
package ru.galleza.application.services.http.events.request;

public class OnGetCitiesRequest extends RequestEvent {

  /**
   * These two are public and mutable, unlike forceReset, so handlers may read or change them
   * directly.
   */
  public boolean needPickCityTask = false;
  public boolean needDropRevisionsList = false;

  private boolean forceReset = false;


  public OnGetCitiesRequest(long requestId, boolean needPickCityTask, boolean needDropRevisionsList) {
    super(requestId);
    this.needPickCityTask = needPickCityTask;
    this.needDropRevisionsList = needDropRevisionsList;
  }

  public OnGetCitiesRequest(long requestId) {
    this(requestId, false, false);
  }

  public OnGetCitiesRequest(long requestId, boolean needPickCityTask) {
    this(requestId, needPickCityTask, false);
  }

  public boolean isForceReset() {
    return forceReset;
  }

  public void setForceReset(boolean forceReset) {
    this.forceReset = forceReset;
  }

  public boolean isNeedPickCityTask() {
    return needPickCityTask;
  }
}
