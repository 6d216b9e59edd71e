/*
 * Response event built from the request event it answers, carrying a short result data set that is
 * fixed at construction and only read afterward.
 */
package ru.galleza.application.services.http.events.request;

import ru.galleza.application.model.api.ResultShowShort;
import ru.galleza.application.services.http.events.respond.RespondEvent;

public class ShortResultDataShownEvent extends RespondEvent {

    private final ResultShowShort dataSet;

    public ShortResultDataShownEvent(RequestEvent requestEvent, ResultShowShort dataSet) {
        super(requestEvent);
        this.dataSet = dataSet;
    }

    public ResultShowShort getDataSet() {
        return dataSet;
    }
}
