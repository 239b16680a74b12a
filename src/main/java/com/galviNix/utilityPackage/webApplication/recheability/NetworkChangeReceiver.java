package com.galviNix.utilityPackage.webApplication.recheability;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

/**
 * Follows CONNECTIVITY_CHANGE broadcasts. ServiceHandler reads connected before each call, and the
 * WebView is reloaded when the network comes back.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    public static boolean connected = true;

    private final WebView webView;

    public NetworkChangeReceiver(final WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final boolean wasConnected = connected;
        connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        if (connected && !wasConnected) {
            this.webView.reload();
        }
    }
}
