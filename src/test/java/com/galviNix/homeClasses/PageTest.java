/*
 * Checks ViewBheaviour, the WebView client and chrome client that MainView installs, by calling
 * its callbacks directly on the WebView of an activity that has already been welcomed. Every test
 * starts from welcomed(), so a page has already been loaded from the server's answer. The
 * callbacks are then driven by hand in the WebView's own order, onPageStarted before
 * onPageFinished. Outcomes are read from view visibility, started activities and the WebView
 * shadow. The tests cover which URLs stay in the app, when the splash hides the page, failed
 * loads, file picking, the page script's exit, and when the connectivity receiver is registered
 * and acts.
 */
package com.galviNix.homeClasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.galviNix.utilityPackage.webApplication.recheability.NetworkChangeReceiver;
import com.galvinix.campingtallinucci.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

/** The page engine's callbacks on MainView's own WebView and clients. */
public class PageTest extends AppTest {

    /**
     * It is on the app host and under webiOS/, so ViewBheaviour keeps it inside the WebView.
     */
    private static final String APP_PAGE = "http://www.app-host.example/webiOS/map.php";

    /**
     * A main-frame GET with a gesture, enough for the newer shouldOverrideUrlLoading and
     * onReceivedError forms; the headers are null.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * The client installed on the WebView is the ViewBheaviour itself, so the cast reaches its
     * callbacks.
     */
    private static ViewBheaviour client(final WebView webView) {
        return (ViewBheaviour) shadowOf(webView).getWebViewClient();
    }

    /**
     * Shown means the WebView is visible while the splash image and progress bar are invisible;
     * not shown is the exact reverse, using INVISIBLE rather than GONE.
     */
    private static void assertShown(final MainView activity, final boolean shown) {
        assertEquals(shown ? View.VISIBLE : View.INVISIBLE, webView(activity).getVisibility());
        assertEquals(shown ? View.INVISIBLE : View.VISIBLE, activity.findViewById(R.id.imageView).getVisibility());
        assertEquals(shown ? View.INVISIBLE : View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void appPagesStayAndOtherUrlsGoOutToABrowser() throws Exception {
        final MainView activity = welcomed();
        final WebView webView = webView(activity);
        // False lets the WebView load the page itself, in both the string and the request form,
        // and no activity is started.
        assertFalse(client(webView).shouldOverrideUrlLoading(webView, APP_PAGE));
        assertFalse(client(webView).shouldOverrideUrlLoading(webView, request(APP_PAGE)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        final String sameHostOtherPath = "http://www.app-host.example/booking.php";
        final String otherSite = "https://www.example.org/webiOS/";
        // True means the URL was handed out: a path on the same host without webiOS/ leaves the
        // app just as another site does.
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, sameHostOtherPath));
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, request(otherSite)));
        for (final String url : new String[]{otherSite, sameHostOtherPath}) { // most recent first
            final Intent out = shadowOf(activity).getNextStartedActivity();
            // Each outgoing intent is a browsable ACTION_VIEW that carries the URL unchanged.
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
            assertEquals(url, out.getDataString());
        }

        // A scheme that no installed app handles is not loaded, and the app keeps running.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, starting an intent that no app resolves throws, so reaching
        // this assertion shows the client catches that and still reports the URL as handled.
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, "unhandled-scheme://park/map"));
    }

    @Test
    public void loadingPageStaysBehindTheSplashAndAnOverlayFreeLoadSkipsItOnce() throws Exception {
        final MainView activity = welcomed();
        final WebView webView = webView(activity);
        // A page start puts the splash in front, and only its finish reveals the WebView.
        client(webView).onPageStarted(webView, APP_PAGE, null);
        assertShown(activity, false);
        client(webView).onPageFinished(webView, APP_PAGE);
        assertShown(activity, true);

        // showLoad false marks only the next start: that start leaves the page shown, and the
        // start after it brings the splash back.
        activity.loadUrl(APP_PAGE, false);
        client(webView).onPageStarted(webView, APP_PAGE, null);
        assertShown(activity, true);
        client(webView).onPageFinished(webView, APP_PAGE);
        client(webView).onPageStarted(webView, APP_PAGE, null);
        assertShown(activity, false);
    }

    @Test
    public void failedLoadIsNotRevealedAndTheNextCleanOneIs() throws Exception {
        final MainView activity = welcomed();
        final WebView webView = webView(activity);
        client(webView).onPageStarted(webView, APP_PAGE, null);
        // An error between start and finish keeps the splash up even after the finish, and the
        // WebView is given an empty HTML document in place of the error page.
        client(webView).onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", APP_PAGE);
        client(webView).onPageFinished(webView, APP_PAGE);
        assertShown(activity, false);
        assertEquals("<html></html>", shadowOf(webView).getLastLoadDataWithBaseURL().data);

        // The error mark lasts for one load only: a following clean start and finish reveal the
        // page.
        client(webView).onPageStarted(webView, APP_PAGE, null);
        client(webView).onPageFinished(webView, APP_PAGE);
        assertShown(activity, true);

        // The newer callback form ends in the same handler.
        client(webView).onPageStarted(webView, APP_PAGE, null);
        // The WebResourceRequest overload is handled the same way.
        client(webView).onReceivedError(webView, request(APP_PAGE), new WebResourceError() {
            public int getErrorCode() { return -6; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        });
        client(webView).onPageFinished(webView, APP_PAGE);
        assertShown(activity, false);
    }

    @Test
    public void fileInputGetsThePickedFileOrTheCameraPhotoOrNullOnCancel() throws Exception {
        final MainView activity = welcomed();
        final WebView webView = webView(activity);
        // The chrome client handles the page's file inputs.
        final WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        final ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "org.example.camera";
        camera.activityInfo.name = "org.example.camera.Capture";
        // A camera activity must resolve for the capture intent, and the public Pictures directory
        // must exist, because the photo file is created there.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath()); // Pictures/ in external storage, as on a device

        // One-element arrays let the callback lambda keep the last answer and count its calls.
        final Uri[][] received = new Uri[1][];
        final int[] answers = {0};
        final Uri picked = Uri.parse("content://media/external/images/media/12");
        // The loop runs three rounds: a picked file returns its data URI, OK without data means
        // the camera photo, and a cancel returns null.
        final int[] results = {Activity.RESULT_OK, Activity.RESULT_OK, Activity.RESULT_CANCELED};
        final Intent[] data = {new Intent().setData(picked), null, null};
        for (int i = 0; i < results.length; i++) {
            // Returning true tells the WebView the app will answer, and each round's callback must
            // be called exactly once, which the answers count checks.
            assertTrue(chrome.onShowFileChooser(webView, uris -> { received[0] = uris; answers[0]++; }, null));
            // The chooser wraps a GET_CONTENT intent and offers the capture intent as its first
            // initial intent.
            final Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            final Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
            // The camera app gets a content URI: a file URI leaving the app crashes it on Android 7+.
            assertEquals("content", ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
            // The result goes through MainView.onActivityResult to the HTML handler, which calls
            // the callback.
            shadowOf(activity).receiveResult(chooser, results[i], data[i]);
            assertEquals(i + 1, answers[0]);
            if (i == 0) {
                assertEquals(picked, received[0][0]);
            } else if (i == 1) {
                // The page gets a file URI to the saved photo, named img_ followed by eight
                // digits, an underscore, six digits, an underscore, further digits and .jpg, even
                // though the camera was given a content URI.
                assertTrue(received[0][0].toString().matches("file:/.*/img_\\d{8}_\\d{6}_\\d*\\.jpg"));
            } else {
                assertNull(received[0]);
            }
        }
    }

    @Test
    public void pageScriptExitBringsTheHomeScreenForward() throws Exception {
        final MainView activity = welcomed();
        ((ViewBheaviour.JavaScriptInterface) shadowOf(webView(activity)).getJavascriptInterface("JSInterface")).exit();
        // exit brings the home screen forward by starting an ACTION_MAIN intent with
        // CATEGORY_HOME.
        final Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void connectivityIsFollowedOnceThePageIsShown() throws Exception {
        final MainView activity = welcomed();
        final WebView webView = webView(activity);
        final Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is registered on the first finished page, not at start, and only once: two
        // finishes still leave one.
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(change).size());
        client(webView).onPageFinished(webView, APP_PAGE);
        client(webView).onPageFinished(webView, APP_PAGE);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(change).size());

        // A broadcast flagged EXTRA_NO_CONNECTIVITY sets connected to false.
        activity.sendBroadcast(new Intent(change).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        await(() -> !NetworkChangeReceiver.connected);
        // A page call made while offline ends in the connection error toast, and nothing is
        // reloaded.
        activity.onNewIntent(new Intent());
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Service error:\n" + activity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(webView).getReloadInvocations());

        // A broadcast without the flag means connected again; since the flag was false before, the
        // receiver reloads the WebView once.
        activity.sendBroadcast(new Intent(change));
        await(() -> NetworkChangeReceiver.connected);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }
}
