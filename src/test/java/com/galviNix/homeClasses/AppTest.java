package com.galviNix.homeClasses;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.galvinix.campingtallinucci.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubs.CampsiteWebServices;

/**
 * Starts the web-service stand-in on the port that the test run's proxy setting names, and plays
 * the main thread's part while the app's service calls run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static CampsiteWebServices server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new CampsiteWebServices(Integer.getInteger("http.proxyPort"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static void await(final BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainView launch(final Intent intent) {
        return Robolectric.buildActivity(MainView.class, intent).setup().get();
    }

    static WebView webView(final MainView activity) {
        return activity.findViewById(R.id.webView);
    }

    /** Launches MainView and waits until the welcome's page is loaded. */
    static MainView welcomed() throws InterruptedException {
        final MainView activity = launch(null);
        awaitPage(activity);
        return activity;
    }

    /** Waits for the app to load a page from a service's answer, and returns its URL. */
    static String awaitPage(final MainView activity) throws InterruptedException {
        await(() -> shadowOf(webView(activity)).getLastLoadedUrl() != null);
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }
}
