/*
 * Carries a permission request: the request code passed to RequestEvent, the Activity involved,
 * and the permission names, kept as the given list without copying.
 */
package ru.galleza.application.utils;

import android.app.Activity;

import java.util.List;

import ru.galleza.application.services.http.events.request.RequestEvent;

public class OnPermissionsRequestEvent extends RequestEvent{

    private List<String> permissions;
    private final Activity context;

    public OnPermissionsRequestEvent(long requestCode, Activity context, List<String> perms) {
        super(requestCode);
        this.permissions = perms;
        this.context = context;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public Activity getContext() {
        return context;
    }
}
