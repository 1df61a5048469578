/*
 * Signs a user in by phone number and one-time code, using two separate requests. The send button
 * posts the phone number to the OTP endpoint and shows the message field of the reply; the verify
 * button posts phone and code together. A verify reply whose error flag is false is copied into
 * SessionManager, along with the default course id and title, and MainActivity replaces this
 * screen in a fresh task. Both requests go through the queue held by AppController and share the
 * same header, encoding and error handling.
 */
package com.telravio.eduportlms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telravio.eduportlms.app.AppConfig;
import com.telravio.eduportlms.app.AppController;
import com.telravio.eduportlms.helper.SessionManager;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OTP sign-in: the phone number asks the server for an OTP, then phone and OTP are verified. A
 * verified sign-in stores the session and the default course and opens MainActivity on a new task.
 */
public class SignInActivity extends AppCompatActivity {

    /**
     * Used in onCreate and by both requests for the logged-in check and token, and written by
     * verifyOtp when sign-in succeeds.
     */
    private SessionManager sessionManager;
    private EditText etPhone, etOtp;
    private Button btnSendOtp, btnVerifyOtp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        sessionManager = new SessionManager(getApplicationContext());

        etPhone = findViewById(R.id.etPhone);
        etOtp = findViewById(R.id.etOtp);
        btnSendOtp = findViewById(R.id.btnSendOtp);
        btnVerifyOtp = findViewById(R.id.btnVerifyOtp);

        btnSendOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a field holding only spaces counts as empty and no request is sent.
                String phone = etPhone.getText().toString().trim();
                if (phone.isEmpty()) {
                    Toast.makeText(SignInActivity.this, "Enter your phone number", Toast.LENGTH_SHORT).show();
                } else {
                    sendOtp(phone);
                }
            }
        });

        // Checks the phone before the code, so one toast reports only the first missing value.
        btnVerifyOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone is read again here, not kept from sendOtp, so verification uses
                // whatever the field holds at tap time.
                String phone = etPhone.getText().toString().trim();
                String otp = etOtp.getText().toString().trim();
                if (phone.isEmpty()) {
                    Toast.makeText(SignInActivity.this, "Enter your phone number", Toast.LENGTH_SHORT).show();
                } else if (otp.isEmpty()) {
                    Toast.makeText(SignInActivity.this, "Enter the OTP", Toast.LENGTH_SHORT).show();
                } else {
                    verifyOtp(phone, otp);
                }
            }
        });
    }

    /**
     * Posts only the phone number and leaves the screen as it is whatever the reply, so the user
     * stays to type the code.
     */
    public void sendOtp(final String phone) {
        String tag_string_req = "req_otp_login";
        String url = AppConfig.URL_OTP_LOGIN;
        // Captured when the request is built; attached only if isLoggedIn is true when Volley
        // builds the headers.
        final String authHeader = "Token " + sessionManager.getDrfToken();
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Same ISO-8859-1 to UTF-8 re-decoding as in the other requests, so a
                            // message in a non-Latin script shows correctly.
                            String utf8String = new String(response.getBytes("ISO-8859-1"), "UTF-8");
                            JSONObject jObj = new JSONObject(utf8String);
                            // Sent or refused, the server says so in its message.
                            String message = jObj.getString("message");
                            // A reply without a message key throws JSONException and shows
                            // nothing.
                            Toast.makeText(SignInActivity.this, message, Toast.LENGTH_SHORT).show();
                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // only an auth failure is acted on: the user is logged out
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                } else if (error instanceof AuthFailureError) {
                    sessionManager.logoutUser();
                } else if (error instanceof ServerError) {
                } else if (error instanceof NetworkError) {
                } else if (error instanceof ParseError) {
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Already trimmed and checked non-empty by the click handler.
                params.put("phone", phone);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // The Content-Type header repeats getBodyContentType so the form body and the
                // header agree.
                headers.put("Content-Type", getBodyContentType());
                if (sessionManager.isLoggedIn()) {
                    headers.put("Authorization", authHeader);
                }
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }
        };

        // Each request type carries its own tag in the shared queue.
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Posts phone and code together. A reply with error set to false signs the user in; a reply
     * with error true shows its message.
     */
    public void verifyOtp(final String phone, final String otp) {
        String tag_string_req = "req_login_verify";
        String url = AppConfig.URL_LOGIN_VERIFY;
        final String authHeader = "Token " + sessionManager.getDrfToken();
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            String utf8String = new String(response.getBytes("ISO-8859-1"), "UTF-8");
                            JSONObject jObj = new JSONObject(utf8String);
                            // A reply without an error key throws JSONException, and the screen
                            // shows nothing.
                            boolean error = jObj.getBoolean("error");
                            if (error) {
                                // A refused OTP: the message is shown and the screen stays.
                                Toast.makeText(SignInActivity.this, jObj.getString("message"), Toast.LENGTH_SHORT).show();
                            } else {
                                // All eight values are read before createLoginSession runs, so a
                                // missing key among them throws before anything is stored.
                                sessionManager.createLoginSession(
                                        jObj.getString("token"),
                                        jObj.getString("name"),
                                        jObj.getString("email"),
                                        jObj.getString("phone"),
                                        jObj.getString("dynamic_link"),
                                        jObj.getString("gender"),
                                        jObj.getString("address"),
                                        jObj.getString("student_id"));
                                // These two are read after the session is created, so a missing
                                // default_course or default_course_title still leaves the session
                                // stored but skips opening MainActivity.
                                sessionManager.setKeyDefaultCourse(jObj.getString("default_course"));
                                sessionManager.setKeyDefaultCourseTitle(jObj.getString("default_course_title"));

                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                // NEW_TASK with CLEAR_TASK drops every activity in the task, so
                                // Back from MainActivity cannot lead here.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                // Also ends this instance, so nothing of the sign-in screen is
                                // left behind.
                                finish();
                            }
                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // only an auth failure is acted on: the user is logged out
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                } else if (error instanceof AuthFailureError) {
                    sessionManager.logoutUser();
                } else if (error instanceof ServerError) {
                } else if (error instanceof NetworkError) {
                } else if (error instanceof ParseError) {
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Both values are trimmed and checked non-empty by the verify click handler before
                // this runs.
                params.put("phone", phone);
                params.put("otp", otp);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", getBodyContentType());
                if (sessionManager.isLoggedIn()) {
                    headers.put("Authorization", authHeader);
                }
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }
        };

        // Queued under its own tag, separate from the send request's tag.
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
}
