/*
 * Shows a subject's bookmarked chapters. onCreate reads the subject id, title and header code from
 * the launching intent, styles the app bar and wires up the chapter list, then asks the server for
 * the bookmarks only when an id was passed. getChapters posts the subject id with the session
 * token. Its response callback refills the shared chapters list and passes a premium flag, worked
 * out from the response, to the adapter; an empty result closes the screen. Taps on a chapter, on
 * its practice button or on the resume row open other screens with the ids they need, and the
 * bottom bar switches between the app's main sections.
 */
package com.telravio.eduportlms;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telravio.eduportlms.adapter.ChapterAdapter;
import com.telravio.eduportlms.app.AppConfig;
import com.telravio.eduportlms.app.AppController;
import com.telravio.eduportlms.helper.DatabaseHelper;
import com.telravio.eduportlms.helper.SessionManager;
import com.telravio.eduportlms.listener.OnChapterItemClick;
import com.telravio.eduportlms.model.Chapter;
import com.telravio.eduportlms.model.Lesson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubjectBookmarkActivity extends AppCompatActivity {
    private String title = "";
    private String id, header;
    private TextView tvTitle, tvVideoTitle, tvVideoChapterTitle, tvResumeTitle, tvVideoDuration;
    private LinearLayout llLastVideo;
    private Lesson last_lesson;
    private ProgressBar pbVideo;
    private SessionManager sessionManager;
    private DatabaseHelper databaseHelper;
    private RecyclerView rvChapter;
    /**
     * The adapter and the response callback share this one instance: the callback clears and
     * refills it in place, so the adapter shows the new rows after notifyDataSetChanged without
     * being handed a new list.
     */
    private ArrayList<Chapter> chapters = new ArrayList<>();
    private ChapterAdapter chapterAdapter;
    private BottomNavigationView bottomNavigationView;
    private SwipeRefreshLayout srl;

    /**
     * These are set from each server response. show_premium becomes true only when subscription is
     * true and expired is false, and it is still false when the adapter is built in onCreate.
     */
    private boolean subscription = false;
    private boolean expired = true;
    private boolean show_premium = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subject_bookmark);
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23, so older devices skip both
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The second call adds the fullscreen layout flag to the light status bar flag.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        sessionManager = new SessionManager(getApplicationContext());
        databaseHelper = new DatabaseHelper(getApplicationContext());
        tvTitle = findViewById(R.id.categoriesLabel);
        tvVideoTitle = findViewById(R.id.tvVideoTitle);
        tvVideoChapterTitle = findViewById(R.id.tvVideoChapterTitle);
        pbVideo = findViewById(R.id.pbVideo);
        llLastVideo = findViewById(R.id.llLastVideo);
        tvResumeTitle = findViewById(R.id.tvResumeTitle);
        tvVideoDuration = findViewById(R.id.tvVideoDuration);
        srl = findViewById(R.id.srl);


        // Any of these extras may be absent: title and header are null-checked below, and a null
        // id skips the first load.
        id = getIntent().getStringExtra("id");
        title = getIntent().getStringExtra("title");
        header = getIntent().getStringExtra("header");

        if (title != null) {
            tvTitle.setText(title);
        }

        AppBarLayout appBarLayout = findViewById(R.id.app_bar);

        // PHY, CHE, BIO and MAT each pick their own background, PYQ uses the same background as
        // PHY, and any other code keeps the layout's default.
        if (header != null) {
            if (header.equals("PHY"))
                appBarLayout.setBackgroundResource(R.drawable.top_phy);
            else if (header.equals("CHE"))
                appBarLayout.setBackgroundResource(R.drawable.top_che);
            else if (header.equals("BIO"))
                appBarLayout.setBackgroundResource(R.drawable.top_bio);
            else if (header.equals("MAT"))
                appBarLayout.setBackgroundResource(R.drawable.top_maths);
            else if (header.equals("PYQ"))
                appBarLayout.setBackgroundResource(R.drawable.top_phy);

        }

        bottomNavigationView = findViewById(R.id.bottomNavigationView);
        bottomNavigationView.setOnNavigationItemSelectedListener(navListener);

        rvChapter = findViewById(R.id.rvChapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        // show_premium is still false at this point; the adapter only gets the real value through
        // updateSubscription after a successful load.
        chapterAdapter = new ChapterAdapter(chapters, getApplicationContext(),show_premium, new OnChapterItemClick() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(getApplicationContext(), ChapterActivity.class);
                // Both callbacks look up chapters by adapter position, so they rely on the list
                // and the adapter staying in step. A chapter tap passes the chapter id and title,
                // this subject's id and route 1.
                intent.putExtra("route", 1);
                intent.putExtra("id", chapters.get(position).getId());
                intent.putExtra("title", chapters.get(position).getTitle());
                intent.putExtra("subject_id", id);
                startActivity(intent);
            }

            @Override
            public void onPracticeItemClick(int position) {
                // A practice tap opens the quiz list for that chapter with route 0.
                Intent intent = new Intent(getApplicationContext(), QuizListActivity.class);
                intent.putExtra("id", chapters.get(position).getId());
                intent.putExtra("route", 0);
                startActivity(intent);
            }
        });

        rvChapter.setLayoutManager(layoutManager);
        rvChapter.setAdapter(chapterAdapter);

        // Both loads need the subject id; without it the list stays empty when the screen opens.
        if (id != null) {
            getChapters();
            getRecent();
        }

        llLastVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The resume row does nothing until last_lesson holds a lesson. Once it does, the
                // chapter screen opens at that lesson.
                if (last_lesson != null) {
                    Intent intent = new Intent(getApplicationContext(), ChapterActivity.class);
                    intent.putExtra("id", last_lesson.getChapter_id());
                    intent.putExtra("title", last_lesson.getChapter_title());
                    intent.putExtra("lesson_id", last_lesson.getId());
                    intent.putExtra("subject_id", id);
                    startActivity(intent);
                }
            }
        });

        // A swipe refresh reloads only the chapters; the resume row is handled by getRecent, which
        // onResume runs.
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getChapters();
            }
        });
    }


    /**
     * Hides the resume row and its heading. onResume calls this again, so on first launch with an
     * id it runs twice.
     */
    private void getRecent() {
        llLastVideo.setVisibility(View.GONE);
        tvResumeTitle.setVisibility(View.GONE);
    }

    /**
     * Queues one form POST for the subject's bookmarks and returns at once; the listeners below
     * run later when Volley delivers the reply. authHeader is built from the token at call time
     * and reused by getHeaders.
     */
    public void getChapters() {
        String tag_json_obj = "req_chapters";

        String url = AppConfig.URL_SUBJECT_BOOKMARKS;

        final String authHeader = "Token " + sessionManager.getDrfToken();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String str) {

                // The spinner is stopped first so that it ends even if parsing below fails.
                if (srl != null)
                    srl.setRefreshing(false);

                try {
                    // When the response names no charset, Volley decodes StringRequest bodies as
                    // ISO-8859-1. Turning the string back into those bytes and decoding them as
                    // UTF-8 restores multi-byte text, so an "é" that arrived as two characters
                    // becomes one again.
                    str = new String(str.getBytes("ISO-8859-1"), "UTF-8");
                    JSONObject responseObject = new JSONObject(str);


                    // A missing key throws JSONException, which skips the rest of the handler; up
                    // to this point the list has not been touched, so the old rows stay on screen.
                    subscription = responseObject.getBoolean("subscription");
                    expired = responseObject.getBoolean("expired");


                    // For example, subscription true with expired false gives true, subscription
                    // true with expired true gives false, and subscription false gives false
                    // whatever expired says.
                    if (subscription) {
                        if (expired)
                            show_premium = false;
                        else
                            show_premium = true;
                    } else
                        show_premium = false;


                    JSONArray jarray = responseObject.getJSONArray("chapters");
                    // The list is cleared before it is refilled, so a refresh replaces the rows
                    // instead of adding to them.
                    chapters.clear();
                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject object = jarray.getJSONObject(i);

                        String chapter_id = object.getString("id");
                        String chapter_title = object.getString("title");
                        // Each entry must have all five keys with these types; otherwise
                        // JSONException ends the parse partway through.
                        int child_count = object.getInt("child_count");
                        String scheduled = object.getString("scheduled");
                        boolean subscription_required = object.getBoolean("subscription_required");

                        Chapter chapter = new Chapter(
                                chapter_id,
                                chapter_title, child_count,
                                subscription_required,
                                scheduled);

                        chapters.add(chapter);
                    }

                    // When the list is empty, a message is shown and the screen closes itself,
                    // which takes the user back to the previous screen.
                    if (chapters.size() > 0) {
                        chapterAdapter.notifyDataSetChanged();
                        // This runs after each non-empty load, so premium rows follow the latest
                        // subscription state.
                        chapterAdapter.updateSubscription(show_premium);
                    } else
                    {
                        Toast.makeText(SubjectBookmarkActivity.this, "No bookmarks found", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                // Any failure stops the refresh spinner and is shown; an auth failure also logs the
                // user out.
                if (srl != null)
                    srl.setRefreshing(false);
                Toast.makeText(SubjectBookmarkActivity.this, "Could not load bookmarks", Toast.LENGTH_SHORT).show();
                // Only AuthFailureError gets extra handling, which is logging the user out through
                // the session manager; every other error type gets only the message above.
                if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError) {
                } else if (volleyError instanceof AuthFailureError) {
                    sessionManager.logoutUser();
                } else if (volleyError instanceof ServerError) {
                } else if (volleyError instanceof NetworkError) {
                } else if (volleyError instanceof ParseError) {
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> gParams = new HashMap<>();
                // The subject id is the only form field sent.
                gParams.put("subject_id", id);
                return gParams;

            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");

                // The Authorization header, in the form "Token <token>", is added only while the
                // session is logged in.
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
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringRequest, tag_json_obj);
    }

    /**
     * Public with a single View parameter, which is the signature a layout onClick attribute
     * calls.
     */
    public void handleBackButton(View view) {
        onBackPressed();
    }

    /**
     * Each listed item starts its screen on top of this one, except home, which starts
     * MainActivity in a new task and clears the old one, so back cannot return here. Returning
     * true marks the tapped item as selected, even for ids that start nothing.
     */
    public BottomNavigationView.OnNavigationItemSelectedListener navListener =
            new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    Intent intent;
                    switch (item.getItemId()) {
                        case R.id.navigation_bookmark:
                            intent = new Intent(getApplicationContext(), BookmarksActivity.class);
                            startActivity(intent);
                            break;
                        case R.id.navigation_exams:
                            intent = new Intent(getApplicationContext(), ExamActivity.class);
                            startActivity(intent);
                            break;
                        case R.id.navigation_home:
                            intent = new Intent(getApplicationContext(), MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;
                        case R.id.navigation_solution:
                            intent = new Intent(getApplicationContext(), MaterialsActivity.class);
                            startActivity(intent);
                            break;
                    }
                    return true;
                }
            };

    @Override
    protected void onResume() {
        // Hides the resume row again and redraws the rows, for example after coming back from a
        // chapter screen; it does not reload from the server.
        super.onResume();
        getRecent();
        chapterAdapter.notifyDataSetChanged();
    }
}
