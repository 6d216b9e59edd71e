package ru.galleza.application.http.events.respond;

import ru.galleza.application.http.events.request.RequestEvent;
import ru.galleza.application.model.api.ResultFeedback;

/**
 * Событие, посылаемое в ответ на запрос на запрос на добавление теста по коду
 */
public class ResultAddedEvent extends RespondEvent {
    /**
     * Links the feedback from adding a result by code to the request that asked for it.
     */
    public ResultAddedEvent(RequestEvent initial, ResultFeedback dataSet) {
        super(initial);
        this.dataSet = dataSet;
    }


    private ResultFeedback dataSet;

    public ResultFeedback getDataSet() {
        return dataSet;
    }
}
