/*
 * Hosts the WebView that shows the park's pages. onCreate finds the image, web and progress views
 * and hands them to ViewBheaviour, which handles loading and the splash; it then records the
 * network state and starts the first service call. callPageService picks NOTIFY when the current
 * intent carries a valid push and WELCOME otherwise, and onNewIntent repeats that choice for a
 * later push. The public loadUrl, hideProgressBar and getNotificationData depend on state set in
 * onCreate.
 */
package com.galviNix.homeClasses;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galviNix.utilityPackage.baseApplication.ActivityBase;
import com.galviNix.utilityPackage.baseApplication.StaticBaseActivityMapping;
import com.galviNix.utilityPackage.notificationClasses.FCMListener;
import com.galviNix.utilityPackage.notificationClasses.NotificationData;
import com.galviNix.utilityPackage.webApplication.StaticBaseWebMapping;
import com.galviNix.utilityPackage.webApplication.WebServiceBase;
import com.galviNix.utilityPackage.webApplication.recheability.NetworkChangeReceiver;
import com.galvinix.campingtallinucci.R;

/**
 * The app's only screen: the park's web pages in a WebView, behind a splash while they load.
 */
public class MainView extends ActivityBase {

    // ------------------------------------------------------------------------
    // Variables
    // ------------------------------------------------------------------------
    private ViewBheaviour    viewBheaviour;
    /**
     * Replaced on every callPageService, so it describes the intent of the latest page call.
     */
    private NotificationData notificationData;
    /**
     * One instance serves every service call this activity makes.
     */
    private final WebServiceBase webServiceBase = new WebServiceBase();

    @Override
    protected StaticBaseActivityMapping.ActivityTagEnum getActivityTag() {
        return StaticBaseActivityMapping.ActivityTagEnum.HOME;
    }

    // ------------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ImageView imageView = this.findViewById(R.id.imageView);
        final WebView webView = this.findViewById(R.id.webView);
        final ProgressBar progressBar = this.findViewById(R.id.progressBar);
        // Must be set before any service call below, since loadUrl and hideProgressBar delegate to
        // it.
        this.viewBheaviour = new ViewBheaviour(this, imageView, webView, progressBar);

        FCMListener.initNotificationChannels(this);
        // Set before the first call so the flag starts from the real network state rather than the
        // receiver's default of true; with no active network the welcome ends in the connection
        // error.
        NetworkChangeReceiver.connected = ViewBheaviour.checkInternetConnection(this);
        this.callPageService();
        // A push id is stored only once a token has arrived, so a first start sends the page call
        // alone; once an id is stored, the PUSH_ID call is issued after the page call.
        if (AppData.loadFromMemory(this).getPushId() != null) {
            this.webServiceBase.callJSONService(this, StaticBaseWebMapping.WebServigeTagEnum.PUSH_ID);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A push tapped while this screen is on top arrives here instead of onCreate.
        super.onNewIntent(intent);
        // Replaces the launch intent, so getIntent returns the new push's intent for the page call
        // below.
        this.setIntent(intent);
        this.callPageService();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results such as the file chooser's answer are passed on to ViewBheaviour's HTML handler.
        this.viewBheaviour.getHtmlTransfering().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A valid push in the intent opens its content page; otherwise the device is welcomed.
     */
    private void callPageService() {
        this.notificationData = new NotificationData(this);
        // A push that lacks a field, such as badge, is not valid and leads to the welcome instead.
        if (this.notificationData.isValid()) {
            this.webServiceBase.callJSONService(this, StaticBaseWebMapping.WebServigeTagEnum.NOTIFY);
        } else {
            this.webServiceBase.callJSONService(this, StaticBaseWebMapping.WebServigeTagEnum.WELCOME);
        }
    }

    // --------------------------------------------------------------------------------
    // Setter & Getter
    // --------------------------------------------------------------------------------
    public NotificationData getNotificationData() {
        return this.notificationData;
    }

    public boolean loadUrl(final String url) {
        return this.viewBheaviour.loadUrl(url);
    }

    /**
     * With showLoad false the next page start skips the splash, as seen when a push's content page
     * opens.
     */
    public boolean loadUrl(final String url, final boolean showLoad) {
        return this.viewBheaviour.loadUrl(url, showLoad);
    }

    public void hideProgressBar() {
        this.viewBheaviour.hideProgressBar();
    }
}
