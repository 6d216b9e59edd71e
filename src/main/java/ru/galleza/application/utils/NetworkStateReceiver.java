/*
 * Listens for connectivity broadcasts for a given context and, on each one, checks whether any
 * network is available and connected, then reports the result to that context. Registration
 * happens in the constructor, so each instance must be paired with a call to unregister on the
 * same context.
 */
package ru.galleza.application.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.galleza.application.app.activities.BaseActivity;

public class NetworkStateReceiver extends BroadcastReceiver {

    public interface NetworkStateListener {
        void onNetworkStateChange(boolean isConnect);
    }

    Context context;

    public NetworkStateReceiver(Context context) {
        this.context = context;
        context.registerReceiver(this, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregister() {
        context.unregisterReceiver(this);
    }

    /**
     * Returns true as soon as one network is both available and connected; a missing
     * ConnectivityManager or network list counts as offline.
     */
    public boolean isConnectedToInternet(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr == null) {
            return false;
        }
        NetworkInfo[] netInfo = conMgr.getAllNetworkInfo();
        if (netInfo == null) {
            return false;
        }
        for (NetworkInfo ni : netInfo) {
            if (ni.isAvailable()) {
                if (ni.isConnected()) {
                    return true;
                }
            }

        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Uses the context stored at construction, not the one delivered with the broadcast.
        boolean connected = isConnectedToInternet(this.context);

        if (this.context instanceof BaseActivity) {
            ((NetworkStateListener)this.context).onNetworkStateChange(connected);
        }
    }
}
