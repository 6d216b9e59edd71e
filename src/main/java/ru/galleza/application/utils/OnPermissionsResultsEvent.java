/*
 * Carries the outcome of a permission request: the request code passed to RequestEvent, an overall
 * GRANTED or DECLINED status, and the names of denied permissions, kept as the given list.
 */
package ru.galleza.application.utils;

import java.util.List;

import ru.galleza.application.services.http.events.request.RequestEvent;

public class OnPermissionsResultsEvent extends RequestEvent {

    private final PermissionManager.PermissionsStatus granted;
    private List<String> deniedPernissions;

    public OnPermissionsResultsEvent(long requestCode, PermissionManager.PermissionsStatus result, List<String> denied) {
        super(requestCode);
        this.granted = result;
        this.deniedPernissions = denied;
    }

    public PermissionManager.PermissionsStatus getGranted() {
        return granted;
    }

    public List<String> getDeniedPernissions() {
        return deniedPernissions;
    }
}
