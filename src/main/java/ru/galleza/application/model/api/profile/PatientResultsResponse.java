/*
 * Holds a list of PatientResult entries under the field result, which stays null until it is set.
 */
package ru.galleza.application.model.api.profile;

import java.util.List;

public class PatientResultsResponse
{
    private List<PatientResult> result;

    public List<PatientResult> getResult()
    {
        return result;
    }

    public void setResult(List<PatientResult> result)
    {
        this.result = result;
    }

}
