/*
 * Two public string fields, id and status, with no behaviour.
 */
package ru.galleza.application.model.api;

public class DoctorRequestResult
{
    public String id;
    public String status;
}
