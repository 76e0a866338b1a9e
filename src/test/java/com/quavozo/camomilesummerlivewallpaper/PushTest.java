/*
 * Tests push registration and push messages against a separate Java process that runs
 * stubs/RegistrationServer.java on port 8080 for the whole class. Each test drives
 * GCMIntentService through Robolectric as the system would. Registration is checked in three
 * places: GCMRegistrar's stored id, its registered-on-server flag, and the server's listing
 * fetched over HTTP. The service works on its own thread, so deliver waits in real time until it
 * stops itself. Messages arrive in a "price" extra and are checked as notifications whose content
 * intent opens About.
 */
package com.quavozo.camomilesummerlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.android.gcm.GCMRegistrar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Push registration through GCMRegistrar, GCMIntentService, ServerUtilities and the stand-in
 * registration server of stubs/, and the push messages that GCMIntentService turns into
 * notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static Process server;

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        // Launches the server with the running JDK's java in single-file source mode and writes
        // its output to target/registration-server.log.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RegistrationServer.java")
                .redirectErrorStream(true).redirectOutput(new File("target/registration-server.log")).start();
        // Polls until a TCP connect to port 8080 succeeds, so that no test posts before the server
        // is listening.
        waitFor(() -> {
            try (Socket socket = new Socket("localhost", 8080)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        // destroy asks the process to end and does not wait for it to exit.
        server.destroy();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Thirty seconds of real time, checked every 50 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private static String registrations() {
        // The server's root lists the registrations as text; the tests search it for the id, name
        // and category joined by spaces.
        try (InputStream in = new URL(ServerUtilities.SERVER_URL + "/").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the intent to GCMIntentService as the system does, and waits until it is handled. */
    private static void deliver(Intent intent) throws InterruptedException {
        ServiceController<GCMIntentService> controller =
                Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
        waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
    }

    private String nameAndCategory() {
        return app.getString(R.string.name) + " " + app.getString(R.string.category);
    }

    @Test
    public void engineRegistersThroughTheServerAndUnregisters() throws Exception {
        // Creating the engine must start a REGISTRATION request. That same intent is then
        // delivered back as the reply, so its registration_id extra must become the stored id.
        Robolectric.setupService(LiveWallpaperService.class).onCreateEngine().onCreate(null);
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(REGISTRATION, registration.getAction());

        deliver(registration);
        String id = GCMRegistrar.getRegistrationId(app);
        assertEquals(registration.getStringExtra("registration_id"), id);
        assertTrue(registrations().contains(id + " " + nameAndCategory()));
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));

        // An "unregistered" reply must drop the id from the server listing, clear the flag and
        // leave an empty stored id.
        deliver(new Intent(REGISTRATION).putExtra("unregistered", app.getPackageName()));
        assertFalse(registrations().contains(id));
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));
        assertEquals("", GCMRegistrar.getRegistrationId(app));
    }

    @Test
    public void storedIdNotOnTheServerIsSentFromTheBackgroundTask() throws Exception {
        // Leaves a stored id whose flag says it is not on the server. The engine must then send it
        // from a background task and start no new registration request.
        deliver(new Intent(REGISTRATION).putExtra("registration_id", "stored-id"));
        GCMRegistrar.setRegisteredOnServer(app, false);

        Robolectric.setupService(LiveWallpaperService.class).onCreateEngine().onCreate(null);
        waitFor(() -> GCMRegistrar.isRegisteredOnServer(app));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withoutAConnectionNothingIsRegistered() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the engine must start no registration and store no id.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.setupService(LiveWallpaperService.class).onCreateEngine().onCreate(null);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("", GCMRegistrar.getRegistrationId(app));
    }

    @Test
    public void messageBecomesANotificationThatOpensAboutWithItsUrl() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE");

        // A price holding only a space gives no notification.
        deliver(new Intent(receive).putExtra("price", " "));
        assertEquals(0, shadowOf(notifications).size());

        // The part between _ENDMESSAGE_ and _VERSION_ must reach About as its "message" extra
        // through the notification's content intent.
        deliver(new Intent(receive).putExtra("price",
                "Summer+news_ENDMESSAGE_https://news.example/summer_VERSION_2"));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent about = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(About.class.getName(), about.getComponent().getClassName());
        assertEquals("https://news.example/summer", about.getStringExtra("message"));
    }
}
