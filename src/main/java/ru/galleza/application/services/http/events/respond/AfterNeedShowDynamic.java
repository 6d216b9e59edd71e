/*
 * A response event that carries a single boolean set at construction, telling its readers whether
 * to show something dynamic.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.services.http.events.request.RequestEvent;

public class AfterNeedShowDynamic  extends RespondEvent {

    private boolean isShowDynamic;

    public AfterNeedShowDynamic(RequestEvent requestEvent, boolean isShowDynamic) {
        super(requestEvent);
        this.isShowDynamic = isShowDynamic;
    }

    public boolean isShowDynamic() {
        return isShowDynamic;
    }
}
