/*
 * Lists the quizzes of one chapter and opens QuizActivity for the tapped one. onCreate reads the
 * chapter id from the intent, hands the quizzes list to a QuizAdapter, then calls getQuizzes.
 * getQuizzes posts that id as a form field through the Volley queue held by AppController. The
 * response's quizzes array replaces the list's contents and the adapter is told to redraw, and the
 * click handler reads from that same list by row position.
 */
package com.telravio.eduportlms;

import android.content.Intent;
import android.os.Bundle;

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
import com.telravio.eduportlms.adapter.QuizAdapter;
import com.telravio.eduportlms.app.AppConfig;
import com.telravio.eduportlms.app.AppController;
import com.telravio.eduportlms.helper.SessionManager;
import com.telravio.eduportlms.listener.OnRecyclerItemClick;
import com.telravio.eduportlms.model.Quiz;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The practice quizzes of one chapter, given by the "id" extra. The "route" extra is 0 (opened from
 * a chapter), the only route there is, so every quiz here opens as a chapter quiz (QuizActivity
 * route 0).
 */
public class QuizListActivity extends AppCompatActivity {

    private String id;
    private SessionManager sessionManager;
    private RecyclerView rvQuiz;
    private QuizAdapter quizAdapter;
    /**
     * The adapter holds this same list, so refilling it and calling notifyDataSetChanged updates
     * the rows; it stays empty until the response arrives.
     */
    private ArrayList<Quiz> quizzes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_list);
        sessionManager = new SessionManager(getApplicationContext());

        // The chapter id that getQuizzes sends as chapter_id.
        id = getIntent().getStringExtra("id");

        rvQuiz = findViewById(R.id.rvQuiz);
        quizAdapter = new QuizAdapter(quizzes, getApplicationContext(), new OnRecyclerItemClick() {
            @Override
            public void onItemClick(int pos) {
                Intent intent = new Intent(getApplicationContext(), QuizActivity.class);
                intent.putExtra("route", 0);
                // pos indexes the list the adapter draws, so the id and title passed on belong to
                // the tapped row.
                intent.putExtra("id", quizzes.get(pos).getId());
                intent.putExtra("title", quizzes.get(pos).getTitle());
                startActivity(intent);
            }
        });
        rvQuiz.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        rvQuiz.setAdapter(quizAdapter);

        // Runs after the adapter is attached, so the rows appear as soon as the response fills the
        // list.
        getQuizzes();
    }

    public void getQuizzes() {
        String tag_string_req = "req_quizzes";
        String url = AppConfig.URL_CHAPTER_QUIZZES;
        // Built once from the stored token; getHeaders attaches it only while isLoggedIn is true
        // at the moment Volley asks for headers.
        final String authHeader = "Token " + sessionManager.getDrfToken();
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Volley decodes a body as ISO-8859-1 when the response names no
                            // charset; turning the text back into those bytes and reading them as
                            // UTF-8 restores non-Latin characters.
                            String utf8String = new String(response.getBytes("ISO-8859-1"), "UTF-8");
                            JSONObject jObj = new JSONObject(utf8String);
                            JSONArray jsonArray = jObj.getJSONArray("quizzes");
                            // Cleared first so a repeated fetch replaces the rows instead of
                            // adding to them.
                            quizzes.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // Each entry needs an id and a title; a missing key throws
                                // JSONException, which stops the loop before the adapter is
                                // notified.
                                quizzes.add(new Quiz(jsonObject.getString("id"), jsonObject.getString("title")));
                            }
                            quizAdapter.notifyDataSetChanged();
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
                // Sent form-encoded, as getBodyContentType declares.
                params.put("chapter_id", id);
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

        // The tag names the request in the shared queue; AppController substitutes its own tag
        // only for a null or empty one.
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
}
