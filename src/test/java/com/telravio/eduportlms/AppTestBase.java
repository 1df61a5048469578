package com.telravio.eduportlms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.telravio.eduportlms.helper.SessionManager;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * Runs the app's screens against the server stand-in. One server serves every test of a sandbox,
 * since AppConfig reads eduport.url_root once, when it loads; tests sign in users of their own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String PHONE = "9876500001";
    public static final String OTHER_PHONE = "9876500002";

    protected static StubServer server;

    static {
        try {
            server = StubServer.start(0);
        } catch (Exception e) {
            // An unchecked exception here surfaces as ExceptionInInitializerError, and every test
            // class built on this base fails to load.
            throw new IllegalStateException(e);
        }
        // Set in the static initializer, so the property exists before any app class loads.
        // AppConfig reads it only once, on load.
        System.setProperty("eduport.url_root", server.url());
    }

    /** The provider that a device starts from the merged manifest: it hands Picasso its context. */
    @Before
    public void startProviders() {
        // Runs before each test so that Picasso has a context, as it would on a device.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper, where Volley delivers, until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs any callbacks already queued on the main looper. Only then is the
            // condition checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is tested after the condition, so a condition met on the last idle
            // still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The sleep gives background network threads time to finish their requests.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected static String post(String path, String token, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        // The params are name/value pairs, so an odd count throws. Only the values are
        // URL-encoded: ("phone", "98 76") gives "phone=98+76".
        for (int i = 0; i < params.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setDoOutput(true);
        // A null token sends no Authorization header, as the OTP calls need.
        if (token != null) {
            connection.setRequestProperty("Authorization", "Token " + token);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws here for a status of 400 or more, so callers only ever get a
        // success body.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Signs the phone in at the server by OTP and stores the session as SignInActivity does. */
    protected String signIn(String phone) throws Exception {
        // This must come first so that the server has an OTP for lastOtp to return.
        post("/api/v1/otp/login/", null, "phone", phone);
        JSONObject user = new JSONObject(post("/api/v1/otp/login/verify/", null, "phone", phone, "otp", server.lastOtp(phone)));
        SessionManager sessionManager = new SessionManager(app());
        sessionManager.createLoginSession(user.getString("token"), user.getString("name"), user.getString("email"),
                phone, user.getString("dynamic_link"), user.getString("gender"), user.getString("address"), user.getString("student_id"));
        // The default course is stored apart from the login session.
        sessionManager.setKeyDefaultCourse(user.getString("default_course"));
        return user.getString("token");
    }

    protected Intent nextStartedActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }
}
