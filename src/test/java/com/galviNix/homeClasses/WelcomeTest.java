/*
 * Covers the first service call of a start. A welcome answered with status 200 gives a device id
 * and a home page URL. A refusal shows the server's message, and a missing answer or missing
 * network shows the connection error; in these failing cases no page is loaded.
 */
package com.galviNix.homeClasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.galviNix.utilityPackage.webApplication.recheability.NetworkChangeReceiver;
import com.galvinix.campingtallinucci.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** The start, its welcome, and the welcome refused or unanswered. */
public class WelcomeTest extends AppTest {

    @Test
    public void startWelcomesTheDeviceAndLoadsItsPage() throws Exception {
        final MainView activity = launch(null);
        final String url = awaitPage(activity);

        final String deviceId = AppData.loadFromMemory(activity).getDeviceId();
        // The page is the URL from the welcome's answer, built from the assigned id and the en
        // language.
        assertEquals("http://www.app-host.example/webiOS/home.php?idDevice=" + deviceId + "&lang=en", url);
        // The server stored the OS name constant and the app's versionName from the welcome's
        // query.
        assertEquals("Android", server.device(deviceId).get("tipoOS"));
        assertEquals("1.0", server.device(deviceId).get("versioneAPP"));
    }

    @Test
    public void refusedWelcomeShowsTheServerMessageAndHidesTheProgress() throws Exception {
        // An empty OS release leaves versioneOS empty, which the server refuses with status 400
        // and its missing-field message.
        ShadowBuild.setVersionRelease("");
        final MainView activity = launch(null);
        await(() -> ShadowToast.getLatestToast() != null);

        // The toast shows the server's message after a fixed prefix; the progress bar is hidden,
        // no page is loaded and no device id is stored.
        assertEquals("Service error:\nmissing field versioneOS", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertNull(shadowOf(webView(activity)).getLastLoadedUrl());
        assertNull(AppData.loadFromMemory(activity).getDeviceId());
    }

    @Test
    public void noAnswerOrNoNetworkShowsConnectionError() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final String connectionError = "Service error:\n" + context.getString(R.string.connection_error);
        // The app's requests reach the server through this proxy port.
        final String port = System.getProperty("http.proxyPort");
        // Nothing listens on the next port: the service call gets no answer.
        System.setProperty("http.proxyPort", String.valueOf(Integer.parseInt(port) + 1));
        try {
            final MainView activity = launch(null);
            await(() -> ShadowToast.getLatestToast() != null);
            assertEquals(connectionError, ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(webView(activity)).getLastLoadedUrl());
        } finally {
            // Restored in finally so the rest of the test and the other tests reach the server
            // again.
            System.setProperty("http.proxyPort", port);
        }

        // Clears the earlier toast so the next await waits for a new one.
        ShadowToast.reset();
        // With no active network, MainView records connected as false before its first call, and
        // that call ends in the same connection error.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final MainView offline = launch(null);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(false, NetworkChangeReceiver.connected);
        assertEquals(connectionError, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(webView(offline)).getLastLoadedUrl());
    }
}
