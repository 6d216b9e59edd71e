/*
 * Holds one patient-creation reply: either the new contact id or the list of error messages.
 */
package ru.galleza.application.model.api;

import java.util.List;

/**
 * {"success":"<contact id>"} or {"error":["message", ...]}.
 */
public class CreatePatientResponse {

    private String success;
    /**
     * A list, because one reply may carry several messages.
     */
    private List<String> error;

    public String getSuccess() {
        return success;
    }

    public void setError(List<String> error) {
        this.error = error;
    }
}
