// Stand-in for RxPermissions (not served), over RxJava 1 and the platform's runtime permissions: a
// permission already granted is emitted at once; the others are asked for by a headless fragment and
// emitted with the user's answer once it reaches the activity (onRequestPermissionsResult).
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.subjects.AsyncSubject;

public class RxPermissions {
    private static final int REQUEST_CODE = 42;

    private final Activity activity;
    private PermissionsFragment fragment;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.defer(() -> {
            List<Observable<Permission>> answers = new ArrayList<>();
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (isGranted(permission)) {
                    answers.add(Observable.just(new Permission(permission, true)));
                    continue;
                }
                AsyncSubject<Permission> answer = fragment().pending.get(permission);
                if (answer == null) {
                    answer = AsyncSubject.create();
                    fragment.pending.put(permission, answer);
                    missing.add(permission);
                }
                answers.add(answer);
            }
            if (!missing.isEmpty()) {
                fragment.ask(missing);
            }
            return Observable.concat(Observable.from(answers));
        });
    }

    public Observable<Boolean> request(String... permissions) {
        return requestEach(permissions).all(permission -> permission.granted);
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private PermissionsFragment fragment() {
        if (fragment == null) {
            // A new fragment is made for each RxPermissions object and never looked up by tag, and
            // it is attached only later, so asking waits for its onCreate; RxPermissions reuses a
            // tagged fragment and runs executePendingTransactions so it is attached at once.
            fragment = new PermissionsFragment();
            ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                    .add(fragment, "RxPermissions").commitAllowingStateLoss();
        }
        return fragment;
    }

    /** Asks for one set of permissions at a time, as the platform allows, and receives the answers. */
    public static class PermissionsFragment extends Fragment {
        private final Map<String, AsyncSubject<Permission>> pending = new HashMap<>();
        private final List<String> queued = new ArrayList<>();
        private String[] asking;

        void ask(List<String> permissions) {
            queued.addAll(permissions);
            askQueued();
        }

        private void askQueued() {
            if (isAdded() && asking == null && !queued.isEmpty()) {
                asking = queued.toArray(new String[0]);
                queued.clear();
                requestPermissions(asking, REQUEST_CODE);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            askQueued();
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // A dismissed prompt answers with no permissions: what it asked for counts as refused.
            List<String> answered = Arrays.asList(permissions);
            // This loops over what was asked, not over the callback's array. RxPermissions only
            // answers the permissions in that array, so its dismissed requests never emit.
            for (String permission : asking) {
                int at = answered.indexOf(permission);
                AsyncSubject<Permission> answer = pending.remove(permission);
                answer.onNext(new Permission(permission, at >= 0 && grantResults[at] == PackageManager.PERMISSION_GRANTED));
                answer.onCompleted();
            }
            asking = null;
            askQueued();
        }
    }
}
