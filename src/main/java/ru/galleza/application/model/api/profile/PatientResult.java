/*
 * Pairs one Patient with the list of that patient's result items. Both are returned as held and
 * are null when absent.
 */
package ru.galleza.application.model.api.profile;

import java.util.List;

import ru.galleza.application.model.api.ResultListItem;

/**
 * A patient with the results (INZs) made for them.
 */
public class PatientResult {

    private Patient patient;
    private List<ResultListItem> inzs;

    public Patient getPatient() {
        return patient;
    }

    public List<ResultListItem> getInzs() {
        return inzs;
    }
}
