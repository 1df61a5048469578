/*
 * Shows one subject's chapter list along with a card for resuming the last lesson, filled from a
 * single POST that sends the subject id from the launching intent. onCreate wires the views,
 * adapter and listeners and starts the first fetch; swipe-to-refresh runs the same fetch again.
 * Each response updates the shared fields (chapters, progressInt, last_lesson and the subscription
 * flags), notifies the adapter and redraws the resume card through getRecent. onResume also
 * redraws that card, and clicks on a chapter or on the card pass ids to other activities through
 * intent extras and SessionManager.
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

public class SubjectActivity extends AppCompatActivity {

    /**
     * Copied from the launching intent's extras in onCreate; id is also posted as subject_id and
     * forwarded to every ChapterActivity launch.
     */
    private String id, title, header;
    private TextView tvTitle, tvVideoTitle, tvVideoChapterTitle, tvVideoDuration, tvResumeTitle;
    private ProgressBar pbVideo;
    private RecyclerView rvChapter;
    private LinearLayout llLastVideo;
    private SwipeRefreshLayout srl;
    private SessionManager sessionManager;
    private DatabaseHelper databaseHelper;
    private BottomNavigationView bottomNavigationView;

    private ChapterAdapter chapterAdapter;
    /**
     * Maps chapter id to progress. It is rebuilt on each response and read only while building the
     * chapter list; a repeated chapter id keeps its last value.
     */
    private Map<String, Integer> progressInt = new HashMap<String, Integer>();
    private ArrayList<Chapter> chapters = new ArrayList<Chapter>();
    /**
     * Set only by a response whose is_last_lesson is true. While it is null, the resume card stays
     * hidden unless the session reports a recent entry, and tapping the card does nothing.
     */
    private Lesson last_lesson;

    /**
     * show_premium starts false, so the adapter is built non-premium and is updated through
     * updateSubscription after each response.
     */
    private boolean subscription = false, expired = true, show_premium = false;
    private String mentor_phone_number = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subject);
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23. The second call ORs in the
        // layout flag so the light-status-bar flag set by the first call is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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

        id = getIntent().getStringExtra("id");
        title = getIntent().getStringExtra("title");
        header = getIntent().getStringExtra("header");
        // A missing title extra leaves the layout's own label text in place.
        if (title != null) {
            tvTitle.setText(title);
        }
        AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        // Each known header value picks an app bar background; "PYQ" reuses the top_phy drawable,
        // and any other value keeps the layout default.
        if (header != null) {
            if (header.equals("PHY")) {
                appBarLayout.setBackgroundResource(R.drawable.top_phy);
            }
            else if (header.equals("CHE")) {
                appBarLayout.setBackgroundResource(R.drawable.top_che);
            }
            else if (header.equals("BIO")) {
                appBarLayout.setBackgroundResource(R.drawable.top_bio);
            }
            else if (header.equals("MAT")) {
                appBarLayout.setBackgroundResource(R.drawable.top_maths);
            }
            else if (header.equals("PYQ")){
                appBarLayout.setBackgroundResource(R.drawable.top_phy);
            }
        }

        rvChapter = findViewById(R.id.rvChapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        // show_premium is still false at this point, because no response has arrived yet.
        chapterAdapter = new ChapterAdapter(chapters, getApplicationContext(), show_premium, new OnChapterItemClick() {
            @Override
            public void onItemClick(int pos) {
                // Before opening a chapter, the free-assist flag is written to the session: always
                // true for an active subscription, otherwise the chapter's own free_assistance
                // value.
                if (show_premium) {
                    sessionManager.setFreeAssist(true);
                }
                else {
                    sessionManager.setFreeAssist(chapters.get(pos).isFreeAssistance());
                }
                Intent intent = new Intent(getApplicationContext(), ChapterActivity.class);
                intent.putExtra("id", chapters.get(pos).getId());
                intent.putExtra("title", chapters.get(pos).getTitle());
                intent.putExtra("subject_id", id);
                startActivity(intent);
            }

            @Override
            public void onPracticeItemClick(int pos) {
                // Sets the free-assist flag by the same rule as a chapter click, then opens the
                // quiz list with route 0 instead of the chapter screen.
                if (show_premium) {
                    sessionManager.setFreeAssist(true);
                }
                else {
                    sessionManager.setFreeAssist(chapters.get(pos).isFreeAssistance());
                }
                Intent intent = new Intent(getApplicationContext(), QuizListActivity.class);
                intent.putExtra("id", chapters.get(pos).getId());
                intent.putExtra("route", 0);
                startActivity(intent);
            }
        });
        rvChapter.setLayoutManager(layoutManager);
        rvChapter.setAdapter(chapterAdapter);
        // Without an id extra no fetch runs, so the list stays empty until a swipe refresh.
        if (id != null) {
            getChapters();
        }

        // for last video
        llLastVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the session reports a recent entry, its chapter and lesson ids are used;
                // otherwise the ones from the server's last_lesson are used. Both cases still need
                // last_lesson to be non-null.
                if (last_lesson != null) {
                    Intent intent = new Intent(getApplicationContext(), ChapterActivity.class);
                    if (sessionManager.isRecent()) {
                        intent.putExtra("id", sessionManager.getReChapterId());
                        intent.putExtra("title", sessionManager.getReChapterTitle());
                        intent.putExtra("lesson_id", sessionManager.getReId());
                        intent.putExtra("subject_id", id);
                    } else {
                        intent.putExtra("id", last_lesson.getChapter_id());
                        intent.putExtra("title", last_lesson.getChapter_title());
                        intent.putExtra("lesson_id", last_lesson.getId());
                        intent.putExtra("subject_id", id);
                    }
                    startActivity(intent);
                }
            }
        });

        LinearLayout llBack = findViewById(R.id.llBack);
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // A pull repeats the same POST; the response and error listeners both stop the spinner.
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getChapters();
            }
        });

        bottomNavigationView = findViewById(R.id.bottomNavigationView);
        bottomNavigationView.setOnNavigationItemSelectedListener(navListener);
    }

    @Override
    protected void onResume() {
        // Redraws the resume card and rebinds the list whenever the screen returns, for example
        // after a lesson was watched in another activity.
        super.onResume();
        getRecent();
        chapterAdapter.notifyDataSetChanged();
    }

    /**
     * The session's recent entry takes priority over the server's last_lesson, and the card is
     * hidden when neither exists.
     */
    private void getRecent() {
        if (sessionManager.isRecent()) {
            llLastVideo.setVisibility(View.VISIBLE);
            tvResumeTitle.setVisibility(View.VISIBLE);
            tvVideoTitle.setText(sessionManager.getReTitle());
            tvVideoChapterTitle.setText(sessionManager.getReChapterTitle());
            int duration = sessionManager.getReDuration(), progress = sessionManager.getReProgress();
            // Converts to a percentage in float before casting. For example, progress 90 of
            // duration 600 gives (int)(9000.0/600) = 15.
            pbVideo.setProgress((int) ((progress * 100.0f)/duration));
            // Integer division rounds the remaining time down to whole units of 60. For example,
            // (600-90)/60 = 510/60 = 8, shown as "8 Min Remaining".
            tvVideoDuration.setText(((duration-progress)/60)+" Min Remaining");
        } else {
            if (last_lesson != null) {
                llLastVideo.setVisibility(View.VISIBLE);
                tvResumeTitle.setVisibility(View.VISIBLE);
                tvVideoTitle.setText(last_lesson.getTitle());
                tvVideoChapterTitle.setText(last_lesson.getChapter_title());
                int duration = last_lesson.getDuration(), progress = last_lesson.getProgress();
                pbVideo.setProgress((int) ((progress * 100.0f)/duration));
                tvVideoDuration.setText(((duration-progress)/60)+" Min Remaining");
            } else {
                llLastVideo.setVisibility(View.GONE);
                tvResumeTitle.setVisibility(View.GONE);
            }
        }
    }

    public void getChapters() {
        // The session's recent entry is deleted before each request, which happens before
        // getRecent runs again at the end of the response.
        sessionManager.deleteRecent();
        String tag_string_req = "req_chapters";
        String url = AppConfig.URL_SUBJECT;
        // The token is read once, when the request is built, and captured by getHeaders below.
        String authHeader = "Token " + sessionManager.getDrfToken();
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The spinner is stopped on success here and on failure in the error
                        // listener.
                        if (srl != null) {
                            srl.setRefreshing(false);
                        }
                        try {
                            // Volley's StringRequest decodes the body as ISO-8859-1 when the
                            // response names no charset. Encoding back to those bytes and decoding
                            // them as UTF-8 recovers non-Latin text.
                            String utf8String = new String(response.getBytes("ISO-8859-1"), "UTF-8");
                            JSONObject jObj = new JSONObject(utf8String);
                            // The phone number is stored in the session only when it is longer
                            // than 7 characters. Shorter values are kept only in the field.
                            mentor_phone_number = jObj.getString("mentor_phone_number");
                            if (mentor_phone_number != null) {
                                if (mentor_phone_number.length() > 7) {
                                    sessionManager.setMentorPhone(mentor_phone_number);
                                }
                            }
                            subscription = jObj.getBoolean("subscription");
                            expired = jObj.getBoolean("expired");
                            // Premium content is shown only when the subscription is on and not
                            // expired. Every other combination gives false.
                            if (subscription) {
                                if (expired) {
                                    show_premium = false;
                                } else {
                                    show_premium = true ;
                                }
                            } else {
                                show_premium = false;
                            }
                            // Any missing key here or below throws JSONException, which skips the
                            // rest of the parsing and shows the failure toast.
                            boolean is_last_lesson = jObj.getBoolean("is_last_lesson");
                            if (is_last_lesson) {
                                JSONObject jsonObject = jObj.getJSONObject("last_lesson");
                                String lesson_id = jsonObject.getString("lesson");
                                String lesson_title = jsonObject.getString("title");
                                String chapter_title = jsonObject.getString("chapter_title");
                                String chapter_id = jsonObject.getString("chapter_id");
                                int progress = jsonObject.getInt("progress");
                                int duration = jsonObject.getInt("duration");
                                last_lesson = new Lesson();
                                last_lesson.setId(lesson_id);
                                last_lesson.setProgress(progress);
                                last_lesson.setDuration(duration);
                                last_lesson.setChapter_title(chapter_title);
                                last_lesson.setTitle(lesson_title);
                                last_lesson.setChapter_id(chapter_id);
                            }

                            // Progress is collected before the chapters are parsed, so each
                            // chapter can look up its own entry by id. Chapters without an entry
                            // keep the progress their constructor gives them.
                            progressInt.clear();
                            JSONArray jsonArrayProgress = jObj.getJSONArray("chapter_progresses");
                            for (int i = 0; i< jsonArrayProgress.length(); i++) {
                                JSONObject jsonObject = jsonArrayProgress.getJSONObject(i);
                                String cid = jsonObject.getString("chapter");
                                int p = jsonObject.getInt("progress");
                                progressInt.put(cid, p);
                            }
                            JSONArray jsonArray = jObj.getJSONArray("chapters");
                            // The list is cleared in place rather than replaced, because the
                            // adapter was built with this same ArrayList instance.
                            chapters.clear();
                            for (int i = 0; i< jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String cid = jsonObject.getString("id");
                                String title = jsonObject.getString("title");
                                int child_count = jsonObject.getInt("child_count");
                                String scheduled = jsonObject.getString("scheduled");
                                boolean subs_required = jsonObject.getBoolean("subscription_required");
                                boolean free_assist = jsonObject.getBoolean("free_assistance");
                                Chapter chapter = new Chapter(cid, title, child_count, subs_required, scheduled);
                                chapter.setFreeAssistance(free_assist);
                                if (progressInt.containsKey(cid)) {
                                    chapter.setProgress(progressInt.get(cid));
                                }
                                chapters.add(chapter);
                            }
                            // The list is refreshed first, then the recomputed premium flag is
                            // passed to the adapter. The resume card is redrawn last, once
                            // last_lesson may have been set.
                            chapterAdapter.notifyDataSetChanged();
                            chapterAdapter.updateSubscription(show_premium);
                            getRecent();

                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                            Toast.makeText(SubjectActivity.this, "Could not load chapters", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any failure stops the spinner and is shown; an auth failure also logs the user out
                if (srl != null) {
                    srl.setRefreshing(false);
                }
                // Every error type shows the toast. Only AuthFailureError goes further and logs
                // the session out.
                Toast.makeText(SubjectActivity.this, "Could not load chapters", Toast.LENGTH_SHORT).show();
                if(error instanceof TimeoutError || error instanceof NoConnectionError){
                }else if(error instanceof AuthFailureError) {
                    sessionManager.logoutUser();
                } else if(error instanceof ServerError) {
                } else if(error instanceof NetworkError) {
                } else if(error instanceof ParseError) {
                }
            }
        }) {

            // The subject is sent as a single form field, matching the urlencoded content type
            // declared below.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("subject_id", id);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", getBodyContentType());
                // The Token header is added only for a logged-in session, so a logged-out request
                // goes out without it.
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

        // The request is queued on the app-wide singleton under the tag "req_chapters"; the
        // response arrives later on the listeners above.
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    public BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {

                // NEW_TASK together with CLEAR_TASK clears the existing task so that MainActivity
                // starts fresh, and this screen is closed along with it.
                case R.id.navigation_home:
                    Intent intent1 = new Intent(getApplicationContext(), MainActivity.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent1);
                    break;

                // The bookmark, exams and solution items open their screens on top of this one,
                // which keeps the back stack.
                case R.id.navigation_bookmark:
                    Intent intent2 = new Intent(getApplicationContext(), BookmarksActivity.class);
                    startActivity(intent2);
                    break;

                case R.id.navigation_exams:
                    Intent intent3 = new Intent(getApplicationContext(), ExamActivity.class);
                    startActivity(intent3);
                    break;

                case R.id.navigation_solution:
                    Intent intent4 = new Intent(getApplicationContext(), MaterialsActivity.class);
                    startActivity(intent4);
                    break;
            }
            // Returning true for every item, including ids not handled above, marks the tapped
            // item as selected.
            return true;
        }
    };

}
