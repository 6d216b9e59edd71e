/*
 * Asks the user for Android runtime permissions that are not yet granted and remembers which ones
 * were denied. requestPermissions opens the system dialog for the missing permissions and marks a
 * request as pending. onPermissionObtained stores the denied names under KEY_PERM and clears the
 * pending mark. checkPermissionStatus returns INPROGRESS while a request is pending. Otherwise it
 * returns DISALOWED if any given permission is on the stored list, and ALLOWED if none is.
 */
package ru.galleza.application.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PermissionManager {
    public enum PermissionsResults{

        ALLOWED(true),              // разрешения были ранее запрошены
        DISALOWED(false),           // разрешения требуется запросить
        INPROGRESS(false);          // разрешения запрашиваются (система показывает пользователю запрос)

        /**
         * Only ALLOWED is active.
         */
        private boolean active;

        PermissionsResults(boolean b) {
            this.active = b;
        }

        public boolean isActive() {
            return active;
        }
    }
    public enum PermissionsStatus {
        GRANTED,
        DECLINED
    }

    public static final int REQUIER_PERMISSION = 100;
    public static final String DELIM = "###";
    public static final String KEY_PERM = "galleza:permissions:disabled";
    private final Settings settings;

    private boolean permissionAsked = false;
    private Activity uiContext;

    public PermissionManager(Activity context) {
        uiContext = context;
        settings = new Settings(context);
    }

    public void requestPermissions(List<String> list) {

        // While a dialog is pending, further calls do nothing until onPermissionObtained runs.
        if(!permissionAsked) {
            List<String> requiredPermission = new ArrayList<>(list.size());
            if (list != null && list.size() > 0) {
                for (String permission : list) {
                    int permAllowed = PermissionChecker.checkSelfPermission(uiContext, permission);
                    if (permAllowed != PackageManager.PERMISSION_GRANTED) {
                        requiredPermission.add(permission);
                    }
                }
            }

            // The missing list is stored first. When that list is not empty, dropDisabled runs
            // right after the dialog opens, so a stored value survives only when nothing was
            // missing, and then it is an empty string.
            storeDisabled(requiredPermission);
            if (requiredPermission.size() != 0) {
                showPermPopup(requiredPermission);
                permissionAsked = true;
                dropDisabled();
            }
        }
    }


    private void showPermPopup(List<String> pList) {
        if (pList.size() > 0) {
            // REQUIER_PERMISSION is the request code the system returns with the results.
            ActivityCompat.requestPermissions(uiContext, pList.toArray(new String[pList.size()]), REQUIER_PERMISSION);
        }
    }


    public void onPermissionObtained(String[] permissions, int[] grantResults) {
        List<String> disabled = new ArrayList<>();
        // permissions[i] is paired with grantResults[i]. Only PERMISSION_DENIED entries are kept,
        // and the stored list replaces the previous one.
        for (int i = 0; i < grantResults.length; i++) {
            if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
                disabled.add(permissions[i]);
            }
        }

        permissionAsked = false;
        storeDisabled(disabled);
    }


    private void storeDisabled(List<String> allowed) {
        settings.storeString(KEY_PERM, toStringPerm(allowed));
    }

    private void dropDisabled() {
        settings.removeData(KEY_PERM);
    }

    private List<String> loadDisabled() {
        String source = settings.getString(KEY_PERM, "");
        List<String> result = fromStringPerm(source);
        return result;
    }


    private List<String> fromStringPerm(String source) {
        List<String> data = new ArrayList<>();
        // The separator has no regex characters, so split treats it literally. An empty stored
        // value yields one empty entry, which matches no permission name.
        String itemz[] = source.split(DELIM);
        data.addAll(Arrays.asList(itemz));
        return data;
    }

    private String toStringPerm(List<String> allowed) {
        StringBuilder sb = new StringBuilder();
        // Puts the separator only between items, so ["a","b"] becomes "a###b", and a null or empty
        // list becomes an empty string.
        if (allowed != null) {
            for (int i = 0; i < allowed.size(); i++) {
                String s = allowed.get(i);
                sb.append(s);
                if (i < allowed.size() - 1) {
                    sb.append(DELIM);
                }
            }
        }

        return sb.toString();
    }


    public PermissionsResults checkPermissionStatus(String request) {
        return checkPermissionStatus(Arrays.asList(request));
    }

    public PermissionsResults checkPermissionStatus(List<String> permissions) {
        if(!permissionAsked) {
            List<String> strings = loadDisabled();
            Iterator<String> iterator = permissions.iterator();
            while (iterator.hasNext()) {
                String permission = iterator.next();
                if (strings.contains(permission)) {
                    return PermissionsResults.DISALOWED;
                }
            }
            return PermissionsResults.ALLOWED;
        }
        return PermissionsResults.INPROGRESS;
    }

}
