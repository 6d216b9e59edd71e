/*
 * Response event carrying the ResultListItem list returned for a request; the final field keeps
 * the same list reference for the event's lifetime, and the list is stored as passed.
 */
package ru.galleza.application.http.events.respond;

import java.util.List;

import ru.galleza.application.http.events.request.RequestEvent;
import ru.galleza.application.model.api.ResultListItem;

/**
 * Событие получения списка результатов тестов с сервера
 */
public class GetResultsEvent extends RespondEvent {


    private final List<ResultListItem> dataSet;

    public List<ResultListItem> getDataSet() {
        return dataSet;
    }

    public GetResultsEvent(RequestEvent requestEvent, List<ResultListItem> dataSet) {
        super(requestEvent);
        this.dataSet = dataSet;
    }
}
