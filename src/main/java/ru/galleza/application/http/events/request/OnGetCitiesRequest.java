/*
 * Request for cities with two flags, needPickCityTask and needDropRevisionsList, both false by
 * default. The three constructors set neither flag, only the first flag, or both flags.
 */
package ru.galleza.application.http.events.request;

public class OnGetCitiesRequest extends RequestEvent {

    /**
     * Public and also settable through setNeedPickCityTask. needDropRevisionsList has no accessor,
     * so it changes only through the third constructor or direct field access.
     */
    public boolean needPickCityTask = false;
    public boolean needDropRevisionsList = false;

    public OnGetCitiesRequest(long requestCode) {
        super(requestCode);
    }

    public OnGetCitiesRequest(long requestCode, boolean needPickCityTask) {
        super(requestCode);
        this.needPickCityTask = needPickCityTask;
    }

    public OnGetCitiesRequest(long requestCode, boolean needPickCityTask, boolean needDropRevisionsList) {
        super(requestCode);
        this.needPickCityTask = needPickCityTask;
        this.needDropRevisionsList = needDropRevisionsList;
    }

    public void setNeedPickCityTask(boolean needPickCityTask) {
        this.needPickCityTask = needPickCityTask;
    }

    public boolean isNeedPickCityTask() {
        return needPickCityTask;
    }
}
