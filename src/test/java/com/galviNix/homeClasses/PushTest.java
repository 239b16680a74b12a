/*
 * Follows a push from arrival to page. FCMListener turns a message's fields into a notification
 * whose tap intent opens MainView with those fields. MainView passes a valid push to the
 * openNotifica service and loads the content URL it answers, while a push missing a field gets the
 * welcome. The last test has FCMListener store a new token that the next start sends, both in the
 * welcome and through setIdRegistration. The server is started once per test class, so devices it
 * records carry over between these tests.
 */
package com.galviNix.homeClasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.galviNix.utilityPackage.notificationClasses.FCMListener;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A push received, a push opened, and the push token. */
public class PushTest extends AppTest {

    /**
     * The URL that openNotifica answers: %s takes the idContenuto value, and the other values
     * match pushFields and the en language.
     */
    private static final String CONTENT_PAGE = "http://www.app-host.example/webiOS/content.php?tipo=news&idContenuto=%s&idNotifica=7&lang=en";

    /**
     * Every field a valid push carries; removing one, as the fallback test does with badge, makes
     * the push invalid.
     */
    private static Bundle pushFields(final String idContenuto) {
        final Bundle fields = new Bundle();
        fields.putString("id", "7");
        fields.putString("idContenuto", idContenuto);
        fields.putString("tipo", "news");
        fields.putString("badge", "1");
        fields.putString("message", "Pool party at eight");
        fields.putString("titolo", "Tonight");
        return fields;
    }

    /**
     * An explicit MainView component with the fields as string extras, the same shape as the
     * notification's tap intent.
     */
    private static Intent pushIntent(final Bundle fields) {
        return new Intent(RuntimeEnvironment.getApplication(), MainView.class).putExtras(fields);
    }

    @Test
    public void receivedPushShowsANotificationThatOpensMainView() {
        final Context context = RuntimeEnvironment.getApplication();
        // Creates the channels first; the notification is then asserted to be on the default
        // channel.
        FCMListener.initNotificationChannels(context);
        Robolectric.setupService(FCMListener.class).onMessageReceived(new RemoteMessage(pushFields("42")));

        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("default", notification.getChannelId());
        assertEquals("Tonight", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Pool party at eight", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The saved intent is what a tap would start, and every push field must come through
        // unchanged.
        final Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainView.class.getName(), tap.getComponent().getClassName());
        for (final String field : pushFields("42").keySet()) {
            assertEquals(pushFields("42").getString(field), tap.getStringExtra(field));
        }

        // A second push before the first is tapped gets its own tap intent, with its own fields.
        Robolectric.setupService(FCMListener.class).onMessageReceived(new RemoteMessage(pushFields("43")));
        // Each notification keeps its own fields: the first still holds 42 after the second
        // arrives.
        final Notification second = shadowOf(manager).getAllNotifications().get(1);
        assertEquals("43", shadowOf(second.contentIntent).getSavedIntent().getStringExtra("idContenuto"));
        assertEquals("42", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("idContenuto"));
    }

    @Test
    public void openedPushLoadsItsContentPageWithoutTheOverlay() throws Exception {
        // Without a known idDevice1 the server answers openNotifica with unknown device and no
        // URL.
        awaitPage(launch(null)); // the device is welcomed first, so the server knows it

        final ActivityController<MainView> controller = Robolectric.buildActivity(MainView.class, pushIntent(pushFields("42"))).setup();
        final MainView activity = controller.get();
        assertEquals(String.format(CONTENT_PAGE, "42"), awaitPage(activity));

        // Brought back by a second push while its page shows: the new page loads over it, no overlay.
        final WebView webView = webView(activity);
        final ViewBheaviour client = (ViewBheaviour) shadowOf(webView).getWebViewClient();
        // Finishes the first page so it is shown before the second push arrives through
        // onNewIntent.
        client.onPageFinished(webView, String.format(CONTENT_PAGE, "42"));
        controller.newIntent(pushIntent(pushFields("43")));
        // Waits for the second push's URL, since the first one was already loaded.
        await(() -> shadowOf(webView).getLastLoadedUrl().equals(String.format(CONTENT_PAGE, "43")));
        assertEquals(String.format(CONTENT_PAGE, "43"), shadowOf(webView).getLastLoadedUrl());
        client.onPageStarted(webView, String.format(CONTENT_PAGE, "43"), null);
        // The WebView stays visible through the start of the new page, so the splash was skipped.
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void pushWithAMissingFieldFallsBackToTheWelcome() throws Exception {
        final Bundle fields = pushFields("42");
        fields.remove("badge");
        // Without badge the push is not valid, and the welcome's home page loads instead of the
        // content page.
        assertTrue(awaitPage(launch(pushIntent(fields))).startsWith("http://www.app-host.example/webiOS/home.php?idDevice="));
    }

    @Test
    public void newTokenReachesTheServerThroughTheWelcomeAndPushId() throws Exception {
        final MainView first = launch(null);
        awaitPage(first);
        // The id assigned by the first welcome, needed to match both later requests.
        final String deviceId = AppData.loadFromMemory(first).getDeviceId();

        Robolectric.setupService(FCMListener.class).onNewToken("token-1");
        // Clearing leaves only the second start's requests, so indexes 0 and 1 are its welcome and
        // its push id call.
        server.answered.clear();
        launch(null);
        await(() -> server.answered.size() >= 2);

        // The welcome sends the known id, so the server keeps it, and carries the stored token as
        // idRegistration; on failure the assertion message is the logged line.
        assertTrue(server.answered.get(0), server.answered.get(0).matches(
                "/webservices_app/welcome\\.php\\?idDevice1=" + deviceId + "&.*&idRegistration=token-1&.* -> \\{\"status\":\"200\".*"));
        assertTrue(server.answered.get(1), server.answered.get(1).startsWith(
                "/webservices_app/setIdRegistration.php?idDevice1=" + deviceId + "&idRegistration=token-1 -> {\"status\":\"200\""));
    }
}
