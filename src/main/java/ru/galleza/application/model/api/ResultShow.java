/*
 * Built up through setters. The header strings describe the patient, and items and arrComments are
 * kept as two parallel lists. The comment at index i belongs to items.get(i), so replacing one
 * list without the other breaks that pairing.
 */
package ru.galleza.application.model.api;

import java.util.List;

import ru.galleza.application.model.ResultData;

/**
 * A result as shown: patient header and one ResultData per analysis. arrComments holds the
 * analyses' comments in the same order.
 */
public class ResultShow {

    private String patientName;
    /**
     * patientAge and patientAgeDynamics are separate strings with their own setters, and nothing
     * here keeps them consistent.
     */
    private String patientAge;
    private String patientAgeDynamics;
    private String patientSex;
    private String patientAddress;
    private String toSendDate;
    /**
     * Both lists are stored as given, not copied, so later changes to the caller's list show here.
     */
    private List<ResultData> items;
    private List<String> arrComments;

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getPatientAge() {
        return patientAge;
    }

    public void setPatientAge(String patientAge) {
        this.patientAge = patientAge;
    }

    public String getPatientAgeDynamics() {
        return patientAgeDynamics;
    }

    public void setPatientAgeDynamics(String patientAgeDynamics) {
        this.patientAgeDynamics = patientAgeDynamics;
    }

    public String getPatientSex() {
        return patientSex;
    }

    public void setPatientSex(String patientSex) {
        this.patientSex = patientSex;
    }

    public String getPatientAddress() {
        return patientAddress;
    }

    public void setPatientAddress(String patientAddress) {
        this.patientAddress = patientAddress;
    }

    public void setToSendDate(String toSendDate) {
        this.toSendDate = toSendDate;
    }

    public List<ResultData> getItems() {
        return items;
    }

    public void setItems(List<ResultData> items) {
        this.items = items;
    }

    public void setArrComments(List<String> arrComments) {
        this.arrComments = arrComments;
    }
}
