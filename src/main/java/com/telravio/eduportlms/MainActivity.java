/*
 * Shows the subjects of the user's default course as a two-column grid and serves as the base that
 * the bookmark and materials screens extend. onCreate first makes sure a session exists, then
 * builds the screen through overridable hooks: the layout, the adapter with its layout manager,
 * and the screen a subject opens. getSubjects posts the course id with the session token and
 * refills the shared subjects list in place, after which the adapter is told to redraw. Subclasses
 * inherit the bottom navigation listener, which moves between the four main screens.
 */
package com.telravio.eduportlms;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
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
import com.telravio.eduportlms.adapter.SubjectAdapter;
import com.telravio.eduportlms.app.AppConfig;
import com.telravio.eduportlms.app.AppController;
import com.telravio.eduportlms.helper.SessionManager;
import com.telravio.eduportlms.listener.OnItemClickListenerSubject;
import com.telravio.eduportlms.model.Subject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher and home of the bottom navigation: the subjects of the user's default course. Without
 * a session it opens SignInActivity and closes itself.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * It is built before the login check, since that check, the token and the course id all come
     * from it.
     */
    private SessionManager sessionManager;
    /**
     * This is protected so a subclass hook can set its own layout manager on it; it is assigned
     * before getSubjectAdapter runs.
     */
    protected RecyclerView rvSubject;
    /**
     * It is typed loosely so a subclass can return another adapter; only notifyDataSetChanged is
     * called on it here.
     */
    private RecyclerView.Adapter<?> subjectAdapter;
    /**
     * The list is shared by reference with whichever adapter getSubjectAdapter builds, so it must
     * be changed in place rather than reassigned.
     */
    protected ArrayList<Subject> subjects = new ArrayList<>();
    private BottomNavigationView bottomNavigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getApplicationContext());
        // checkLogin() starts SignInActivity when there is no session; this screen then has
        // nothing to show.
        sessionManager.checkLogin();
        // Returning before setContentView skips the views and the request on a screen that is
        // already closing.
        if (!sessionManager.isLoggedIn()) {
            finish();
            return;
        }
        // Any layout a subclass returns must contain rvSubject and bottomNavigationView, since
        // both are looked up and used straight away.
        setContentView(getLayout());

        rvSubject = findViewById(R.id.rvSubject);
        // This must follow the findViewById above, because the hook sets the layout manager on
        // rvSubject and would fail on null.
        subjectAdapter = getSubjectAdapter();
        rvSubject.setAdapter(subjectAdapter);

        bottomNavigationView = findViewById(R.id.bottomNavigationView);
        bottomNavigationView.setOnNavigationItemSelectedListener(navListener);

        // It is called once per creation, and the grid stays empty until the reply arrives.
        getSubjects();
    }

    /**
     * BookmarksActivity and MaterialsActivity list the same subjects in their own layout, adapter
     * or target screen.
     */
    protected int getLayout() {
        return R.layout.activity_main;
    }

    /**
     * The layout manager is set as a side effect before the adapter is returned, so the two stay
     * matched when a subclass replaces both; the default is a two-column grid with taps routed to
     * openSubject.
     */
    protected RecyclerView.Adapter<?> getSubjectAdapter() {
        rvSubject.setLayoutManager(new GridLayoutManager(getApplicationContext(), 2));
        return new SubjectAdapter(subjects, getApplicationContext(), new OnItemClickListenerSubject() {
            @Override
            public void onItemClick(Subject item) {
                openSubject(item);
            }
        });
    }

    /**
     * BookmarksActivity replaces this target with SubjectBookmarkActivity, while MaterialsActivity
     * keeps it.
     */
    protected Class<?> getSubjectScreen() {
        return SubjectActivity.class;
    }

    /**
     * The next screen gets the subject's id, title and header text as extras; the two image fields
     * are not passed on.
     */
    protected void openSubject(Subject item) {
        Intent intent = new Intent(getApplicationContext(), getSubjectScreen());
        intent.putExtra("id", item.getId());
        intent.putExtra("title", item.getTitle());
        intent.putExtra("header", item.getHeader());
        startActivity(intent);
    }

    public void getSubjects() {
        String tag_string_req = "req_subjects";
        String url = AppConfig.URL_HOME;
        // The token and course id are captured now, when the request is built, not when Volley
        // sends it.
        final String authHeader = "Token " + sessionManager.getDrfToken();
        final String course_id = sessionManager.getKeyDefaultCourse();
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Volley read the body as ISO-8859-1; its bytes are decoded again as
                            // UTF-8 so non-ASCII titles come out right.
                            String utf8String = new String(response.getBytes("ISO-8859-1"), "UTF-8");
                            JSONObject jObj = new JSONObject(utf8String);
                            // If the reply has no subjects array, or an entry lacks any of the
                            // five keys, a JSONException is thrown; the parse stops there and only
                            // the stack trace is printed.
                            JSONArray jsonArray = jObj.getJSONArray("subjects");
                            // Cleared in place: the adapter holds this same list.
                            subjects.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // Each Subject takes id, title, img, header_img and header in that
                                // order, all read as strings.
                                subjects.add(new Subject(
                                        jsonObject.getString("id"),
                                        jsonObject.getString("title"),
                                        jsonObject.getString("img"),
                                        jsonObject.getString("header_img"),
                                        jsonObject.getString("header")));
                            }
                            // Without this call the adapter would go on showing the old rows even
                            // though the list has changed.
                            subjectAdapter.notifyDataSetChanged();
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
                    // Volley raises AuthFailureError for HTTP 401 and 403 replies, so a token the
                    // server rejects ends the session here.
                    sessionManager.logoutUser();
                } else if (error instanceof ServerError) {
                } else if (error instanceof NetworkError) {
                } else if (error instanceof ParseError) {
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes these params into the POST body, in line with
                // getBodyContentType.
                Map<String, String> params = new HashMap<String, String>();
                params.put("course_id", course_id);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", getBodyContentType());
                // The login state is checked again at send time, so a session that ended after the
                // request was built sends no Authorization header.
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

        // The request is sent asynchronously, and Volley calls both listeners on the main thread,
        // so they may update the views.
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Subclasses inherit this listener, so the bookmark and materials screens navigate the same
     * way; it is set when the object is built, before onCreate attaches it.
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

                case R.id.navigation_exams:
                    Intent intent3 = new Intent(getApplicationContext(), ExamActivity.class);
                    startActivity(intent3);
                    break;

                case R.id.navigation_solution:
                    Intent intent4 = new Intent(getApplicationContext(), MaterialsActivity.class);
                    startActivity(intent4);
                    break;
            }
            // Returning true shows the tapped item as selected, even when the tap restarts the
            // current screen.
            return true;
        }
    };
}
