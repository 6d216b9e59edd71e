/*
 * Response event carrying one yes-or-no answer, whether dynamics should be shown, for the request
 * that asked.
 */
package ru.galleza.application.http.events.respond;

import ru.galleza.application.http.events.request.RequestEvent;

public class AfterNeedShowDynamic extends RespondEvent {

    public AfterNeedShowDynamic(RequestEvent initial, boolean dataSet) {
        super(initial);

        isShowDynamic = dataSet;
    }


    private boolean isShowDynamic;

    public boolean isShowDynamic() {
        return isShowDynamic;
    }
}
