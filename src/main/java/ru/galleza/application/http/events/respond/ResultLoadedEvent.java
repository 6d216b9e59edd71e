package ru.galleza.application.http.events.respond;

import ru.galleza.application.http.events.request.RequestEvent;
import ru.galleza.application.model.api.ResultShow;

/**
 * Событие загрузки данных результата в полной версии с помощью идентификаторов
 */
public class ResultLoadedEvent extends RespondEvent {

    /**
     * Links the full result data to the request made with its identifiers.
     */
    public ResultLoadedEvent(RequestEvent initial, ResultShow dataSet) {
        super(initial);
        this.dataSet = dataSet;
    }

    private ResultShow dataSet;

    public ResultShow getDataSet() {
        return dataSet;
    }
}
