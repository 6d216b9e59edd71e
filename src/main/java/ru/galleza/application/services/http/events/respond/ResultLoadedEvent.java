/*
 * A response event that carries a ResultShow payload and a separate string request id. That id is
 * stored on its own, apart from the numeric request code of the originating event.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.model.api.ResultShow;
import ru.galleza.application.services.http.events.request.RequestEvent;

public class ResultLoadedEvent extends RespondEvent
{
    private ResultShow dataSet;

    private final String reqId; // Идентификатор запроса

    public ResultLoadedEvent(RequestEvent event, ResultShow dataSet, String reqId)
    {
        super(event);
        this.dataSet = dataSet;
        this.reqId   = reqId;
    }

    public ResultShow getDataSet()
    {
        return dataSet;
    }

    public String getReqId()
    {
        return reqId;
    }

}
