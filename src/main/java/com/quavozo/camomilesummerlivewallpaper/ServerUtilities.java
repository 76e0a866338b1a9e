/*
 * Reports push registration ids to a registration server as form-encoded HTTP POSTs, and keeps
 * GCMRegistrar's registered-on-server flag in step with the result. register and unregister both
 * go through post, which returns true only on a 200 answer. On any other code, or on an
 * IOException, the flag is left as it was, so the call can be made again later.
 * isConnectingToInternet lets callers skip the network when no active network is connected.
 */
package com.quavozo.camomilesummerlivewallpaper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the app's registration server, which records the push registration ids.
 */
public final class ServerUtilities {

    static final String SERVER_URL = "http://localhost:8080";

    private ServerUtilities() {
    }

    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager connectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as offline.
        NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void register(Context context, String name, String category, String registrationId) {
        if (post(SERVER_URL + "/register", name, category, registrationId)) {
            GCMRegistrar.setRegisteredOnServer(context, true);
        }
    }

    public static void unregister(Context context, String name, String category, String registrationId) {
        if (post(SERVER_URL + "/unregister", name, category, registrationId)) {
            GCMRegistrar.setRegisteredOnServer(context, false);
        }
    }

    /**
     * Sends the form-encoded fields; true when the server answers 200.
     */
    private static boolean post(String endpoint, String name, String category, String registrationId) {
        try {
            // Each value is encoded on its own, so an '&' or '=' inside it cannot split the
            // fields; for example a name "a b" is sent as "a+b".
            byte[] body = ("regId=" + URLEncoder.encode(registrationId, "UTF-8")
                    + "&name=" + URLEncoder.encode(name, "UTF-8")
                    + "&category=" + URLEncoder.encode(category, "UTF-8")).getBytes("UTF-8");
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
            try {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                // Fixed-length mode sends a Content-Length of body.length and streams without
                // buffering, so exactly that many bytes must be written.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
                // Asking for the response code completes the request; any status but 200, other
                // 2xx codes included, counts as failure.
                return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
