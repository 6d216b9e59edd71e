/*
 * Carries a ResultShowShort payload to handlers together with the request event it answers, which
 * the RespondEvent base keeps for request-code matching.
 */
package ru.galleza.application.http.events.request;

import ru.galleza.application.http.events.respond.RespondEvent;
import ru.galleza.application.model.api.ResultShowShort;

public class ShortResultDataShownEvent extends RespondEvent {
    public ShortResultDataShownEvent(RequestEvent initial, ResultShowShort dataSet) {
        super(initial);
        this.dataSet = dataSet;
    }

    public ResultShowShort getDataSet() {
        return dataSet;
    }

    private final ResultShowShort dataSet;
}
