/*
 * Lists the exams of the user's default course and opens one as a quiz. onCreate wires a list
 * adapter to the exams field, then getExams posts the course id with the session token. The reply
 * refills that same list in place and tells the adapter, so rows appear only once the reply
 * arrives. Tapping a row reads the exam at that position and hands its id and title to
 * QuizActivity, while the bottom navigation listener switches between the four main screens.
 */
package com.telravio.eduportlms;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telravio.eduportlms.adapter.ExamAdapter;
import com.telravio.eduportlms.app.AppConfig;
import com.telravio.eduportlms.app.AppController;
import com.telravio.eduportlms.helper.SessionManager;
import com.telravio.eduportlms.listener.OnRecyclerItemClick;
import com.telravio.eduportlms.model.Exam;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "exams" item of the bottom navigation: the exams of the default course; an exam opens
 * QuizActivity on route 3.
 */
public class ExamActivity extends AppCompatActivity {

    /**
     * Supplies the token, the default course id and the login state, and ends the session when the
     * server refuses the token.
     */
    private SessionManager sessionManager;
    private RecyclerView rvExam;
    private ExamAdapter examAdapter;
    /**
     * This is the one list the adapter shows; it is cleared and refilled in place, never
     * reassigned, so the adapter keeps seeing the current rows.
     */
    private ArrayList<Exam> exams = new ArrayList<>();
    private BottomNavigationView bottomNavigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam);
        sessionManager = new SessionManager(getApplicationContext());

        rvExam = findViewById(R.id.rvExam);
        // The tapped position indexes exams directly, so it only names the right exam while the
        // list and the adapter agree, which notifyDataSetChanged after each refill keeps true.
        examAdapter = new ExamAdapter(exams, getApplicationContext(), new OnRecyclerItemClick() {
            @Override
            public void onItemClick(int pos) {
                Intent intent = new Intent(getApplicationContext(), QuizActivity.class);
                // Route 3: the exam's questions and submit endpoints, keyed by exam_id.
                intent.putExtra("route", 3);
                // The id goes on as a String; QuizActivity reads it with getStringExtra and parses
                // it as an int for its local store.
                intent.putExtra("id", exams.get(pos).getId());
                intent.putExtra("title", exams.get(pos).getTitle());
                startActivity(intent);
            }
        });
        rvExam.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        rvExam.setAdapter(examAdapter);

        bottomNavigationView = findViewById(R.id.bottomNavigationView);
        bottomNavigationView.setOnNavigationItemSelectedListener(navListener);

        // This runs on every creation of the screen, so each visit fetches the list again and the
        // rows stay empty until the reply.
        getExams();
    }

    public void getExams() {
        String tag_string_req = "req_exams";
        String url = AppConfig.URL_EXAMS;
        // The token and course id are read once, when the request is built; getHeaders still
        // checks the login state when Volley sends it.
        final String authHeader = "Token " + sessionManager.getDrfToken();
        final String course_id = sessionManager.getKeyDefaultCourse();
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Encoding the text back to ISO-8859-1 recovers the raw bytes only if
                            // Volley decoded with that charset, which it does when the response
                            // names none; those bytes are then read as UTF-8.
                            String utf8String = new String(response.getBytes("ISO-8859-1"), "UTF-8");
                            JSONObject jObj = new JSONObject(utf8String);
                            // If the reply has no exams array, or an entry lacks any of the six
                            // keys, a JSONException is thrown; the rest of the parse is skipped
                            // and only the stack trace is printed.
                            JSONArray jsonArray = jObj.getJSONArray("exams");
                            exams.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // duration and status must be numbers or numeric strings for
                                // getInt, while id, title, from and to are read as text.
                                exams.add(new Exam(
                                        jsonObject.getString("id"),
                                        jsonObject.getString("title"),
                                        jsonObject.getString("from"),
                                        jsonObject.getString("to"),
                                        jsonObject.getInt("duration"),
                                        jsonObject.getInt("status")));
                            }
                            examAdapter.notifyDataSetChanged();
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
                    // Volley reports HTTP 401 and 403 replies as AuthFailureError, so a token the
                    // server refuses ends the session here.
                    sessionManager.logoutUser();
                } else if (error instanceof ServerError) {
                } else if (error instanceof NetworkError) {
                } else if (error instanceof ParseError) {
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes these params into the POST body, which matches
                // getBodyContentType.
                Map<String, String> params = new HashMap<String, String>();
                params.put("course_id", course_id);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", getBodyContentType());
                // The Authorization header is left out when the session ended between building and
                // sending the request.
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

        // The request runs asynchronously, and Volley calls both listeners back on the main
        // thread, so they can touch the adapter directly.
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * As a public field it is set when the object is built, so it is ready before onCreate
     * attaches it.
     */
    public BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {

                case R.id.navigation_home:
                    Intent intent1 = new Intent(getApplicationContext(), MainActivity.class);
                    // Home is restarted as the root of a fresh task.
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent1);
                    break;

                case R.id.navigation_bookmark:
                    Intent intent2 = new Intent(getApplicationContext(), BookmarksActivity.class);
                    startActivity(intent2);
                    break;

                // Selecting exams on this screen starts ExamActivity again with no flags rather
                // than ignoring the tap.
                case R.id.navigation_exams:
                    Intent intent3 = new Intent(getApplicationContext(), ExamActivity.class);
                    startActivity(intent3);
                    break;

                case R.id.navigation_solution:
                    Intent intent4 = new Intent(getApplicationContext(), MaterialsActivity.class);
                    startActivity(intent4);
                    break;
            }
            // Returning true shows the tapped item as selected.
            return true;
        }
    };
}
