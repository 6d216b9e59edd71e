/*
 * A response event that carries a final list of PatientResult. The getter returns the same list
 * reference that was passed to the constructor.
 */
package ru.galleza.application.services.http.events.respond;

import java.util.List;

import ru.galleza.application.model.api.profile.PatientResult;
import ru.galleza.application.services.http.events.request.RequestEvent;

public class GetResultsEvent extends RespondEvent {

    private final List<PatientResult> dataSet;

    public List<PatientResult> getDataSet() {
        return dataSet;
    }

    public GetResultsEvent(RequestEvent event, List<PatientResult> dataSet) {
        super(event);
        this.dataSet = dataSet;
    }
}
