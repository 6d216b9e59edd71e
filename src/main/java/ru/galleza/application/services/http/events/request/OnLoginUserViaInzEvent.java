/*
 * Login request whose argument map is supplied whole by the caller and returned as that same map,
 * never rebuilt.
 */
package ru.galleza.application.services.http.events.request;

import java.util.Map;

public class OnLoginUserViaInzEvent extends RequestEvent {

  private Map<String, String> arguments;

  public OnLoginUserViaInzEvent(long requestId, Map<String, String> arguments) {
    super(requestId);
    this.arguments = arguments;
  }


  public Map<String, String> getArguments() {
    return arguments;
  }
}
