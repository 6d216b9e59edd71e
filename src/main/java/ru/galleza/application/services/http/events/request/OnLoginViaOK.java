/*
 * Social login variant whose getName looks up the odnoklassniki string resource through the
 * application context on every call, so that context must already be available.
 */
package ru.galleza.application.services.http.events.request;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.model.AuthorizationType;

public class OnLoginViaOK extends OnSocialLoginEvent {

  public OnLoginViaOK(long requestId, AuthorizationType authType, boolean pinChecked) {
    super(requestId, authType, pinChecked);
  }

  @Override
  public String getName() {
    return GallezaApp.getContext().getString(R.string.odnoklassniki);
  }
}
