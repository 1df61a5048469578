/*
 * Runs a single quiz screen: it restores saved answers and position from the local database,
 * fetches the questions, and shows one at a time with its options as radio buttons. It then posts
 * the answers for scoring. The route extra chooses the questions URL, the submit URL and the id
 * parameter name. The id extra is sent to the server as text and parsed as an int for database
 * writes. Every option tap and every step with Previous or Next is written to the database at
 * once, so the in-memory answers map and index mirror what is stored, and a successful submit
 * shows the result panel and clears both stores.
 */
package com.telravio.eduportlms;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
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
import com.telravio.eduportlms.helper.DatabaseHelper;
import com.telravio.eduportlms.helper.SessionManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One quiz, one question at a time. The "route" extra picks the quiz kind and so its endpoints: 0 a
 * chapter quiz, 2 a lesson quiz (both by quiz_id), 3 an exam (by exam_id); "id" is that quiz or exam.
 * Answers and the position are kept in the database under (route, id) until the quiz is submitted,
 * so reopening the same quiz goes on where it was left.
 */
public class QuizActivity extends AppCompatActivity {

    /**
     * This is 0 if the extra is missing, which questionsUrl and submitUrl treat as a chapter quiz.
     */
    private int route;
    /**
     * id must hold a whole number, because the database writes parse it with Integer.parseInt,
     * which throws on anything else.
     */
    private String id, title;
    private TextView tvTitle, tvCount, tvQuestion, tvRight, tvWrong, tvUnanswered, tvMark;
    private RadioGroup rgOptions;
    private Button btnPrevious, btnNext, btnSubmit;
    private LinearLayout llQuestion, llResult;
    private SessionManager sessionManager;
    private DatabaseHelper databaseHelper;

    /**
     * The list is filled only by the questions reply, in server order, and index points into it.
     */
    private ArrayList<Question> questions = new ArrayList<>();
    /**
     * Question id -> the chosen option's 1-based number, the same map the database keeps.
     */
    private HashMap<Integer, Integer> answers = new HashMap<>();
    /**
     * This is the 0-based position in questions; it is restored from the database and written back
     * on every step.
     */
    private int index = 0;

    /**
     * A mutable holder filled straight from one JSON entry; options keep the server's order, and
     * that order fixes the option numbers.
     */
    private static class Question {
        int id;
        String question;
        ArrayList<String> options = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);
        sessionManager = new SessionManager(getApplicationContext());
        databaseHelper = new DatabaseHelper(getApplicationContext());

        tvTitle = findViewById(R.id.tvTitle);
        tvCount = findViewById(R.id.tvCount);
        tvQuestion = findViewById(R.id.tvQuestion);
        rgOptions = findViewById(R.id.rgOptions);
        btnPrevious = findViewById(R.id.btnPrevious);
        btnNext = findViewById(R.id.btnNext);
        btnSubmit = findViewById(R.id.btnSubmit);
        llQuestion = findViewById(R.id.llQuestion);
        llResult = findViewById(R.id.llResult);
        tvRight = findViewById(R.id.tvRight);
        tvWrong = findViewById(R.id.tvWrong);
        tvUnanswered = findViewById(R.id.tvUnanswered);
        tvMark = findViewById(R.id.tvMark);

        route = getIntent().getIntExtra("route", 0);
        id = getIntent().getStringExtra("id");
        title = getIntent().getStringExtra("title");
        if (title != null) {
            tvTitle.setText(title);
        }

        // What an earlier visit to this quiz left behind: its answers and its position.
        answers = databaseHelper.getQuestions(String.valueOf(route), id);
        // The position is restored before the questions exist, so it is checked against the real
        // count only when the reply arrives.
        index = databaseHelper.getQuizProgress(String.valueOf(route), id);

        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the questions load, a restored index above zero can still be stepped
                // down, and showQuestion then returns at once on the empty list.
                if (index > 0) {
                    index--;
                    databaseHelper.insertQuizProgress(route, Integer.parseInt(id), index);
                    showQuestion();
                }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With 5 questions the last index is 4, so Next stops there; before loading, size
                // minus one is -1 and nothing happens.
                if (index < questions.size() - 1) {
                    index++;
                    // Progress is stored before the redraw, so leaving the screen right after
                    // keeps the new position.
                    databaseHelper.insertQuizProgress(route, Integer.parseInt(id), index);
                    showQuestion();
                }
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitQuiz();
            }
        });

        getQuestions();
    }

    /**
     * Route 3 gives the exam URL, 2 the lesson one, and every other value, 0 included, the chapter
     * one; submitUrl chooses the same way.
     */
    private String questionsUrl() {
        if (route == 3) {
            return AppConfig.URL_EXAM_QUIZ_QUESTIONS;
        } else if (route == 2) {
            return AppConfig.URL_LESSON_QUIZ_QUESTIONS;
        }
        return AppConfig.URL_CHAPTER_QUIZ_QUESTIONS;
    }

    private String submitUrl() {
        if (route == 3) {
            return AppConfig.URL_EXAM_QUIZ_SUBMIT;
        } else if (route == 2) {
            return AppConfig.URL_LESSON_QUIZ_SUBMIT;
        }
        return AppConfig.URL_CHAPTER_QUIZ_SUBMIT;
    }

    /**
     * Exams are posted by exam_id, chapter and lesson quizzes by quiz_id.
     */
    private String idParam() {
        // Any route other than 3, not just 0 and 2, posts quiz_id.
        return route == 3 ? "exam_id" : "quiz_id";
    }

    private void showQuestion() {
        // This guards the redraws that can run before the questions reply, or after an empty one.
        if (questions.isEmpty()) {
            return;
        }
        Question question = questions.get(index);
        tvCount.setText("Question " + (index + 1) + " of " + questions.size());
        tvQuestion.setText(question.question);

        // The check is cleared before the buttons are removed, so the group keeps no selection
        // that points at a removed view.
        rgOptions.clearCheck();
        rgOptions.removeAllViews();
        // This is an Integer, not an int: an unanswered question gives null, which is checked
        // before unboxing below.
        Integer saved = answers.get(question.id);
        for (int i = 0; i < question.options.size(); i++) {
            // An answer is the option's 1-based number.
            final int option = i + 1;
            // Buttons are made afresh for each question, each with a generated id so that check()
            // can find it.
            RadioButton radioButton = new RadioButton(this);
            radioButton.setId(View.generateViewId());
            radioButton.setText(question.options.get(i));
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This uses index at tap time, and since the buttons are rebuilt for each
                    // question, that index is the question they belong to.
                    saveAnswer(option);
                }
            });
            rgOptions.addView(radioButton);
            // With a saved answer of 2, the second button (i = 1) is checked; check() fires no
            // click listener, so restoring an answer writes nothing back.
            if (saved != null && saved == option) {
                rgOptions.check(radioButton.getId());
            }
        }

        // These enable states match the bounds in the click handlers: on the first of 5 questions
        // Previous is off, and on index 4 Next is off.
        btnPrevious.setEnabled(index > 0);
        btnNext.setEnabled(index < questions.size() - 1);
    }

    /**
     * This overwrites any earlier choice for the question, both in memory and in the database,
     * keyed by route, quiz id and question id.
     */
    private void saveAnswer(int option) {
        Question question = questions.get(index);
        answers.put(question.id, option);
        databaseHelper.insertQuestion(route, Integer.parseInt(id), question.id, option);
    }

    public void getQuestions() {
        String tag_string_req = "req_quiz_questions";
        String url = questionsUrl();
        // The token is captured when the request is built; getHeaders still checks the login state
        // at send time.
        final String authHeader = "Token " + sessionManager.getDrfToken();
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            String utf8String = new String(response.getBytes("ISO-8859-1"), "UTF-8");
                            JSONObject jObj = new JSONObject(utf8String);
                            // A missing questions or options array, or a missing id or question,
                            // throws and skips the rest, and the screen keeps whatever it showed.
                            JSONArray jsonArray = jObj.getJSONArray("questions");
                            questions.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                Question question = new Question();
                                question.id = jsonObject.getInt("id");
                                question.question = jsonObject.getString("question");
                                JSONArray options = jsonObject.getJSONArray("options");
                                for (int j = 0; j < options.length(); j++) {
                                    question.options.add(options.getString(j));
                                }
                                questions.add(question);
                            }
                            // A kept position past the end (the quiz has fewer questions now)
                            // starts again at the first question.
                            if (index >= questions.size()) {
                                // A kept index of 7 with 5 questions becomes 0; with no questions
                                // it also becomes 0, and showQuestion returns early.
                                index = 0;
                            }
                            // This runs after the index is clamped, because showQuestion calls
                            // questions.get(index) without checking the index against the size.
                            showQuestion();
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
                Map<String, String> params = new HashMap<String, String>();
                // The same id extra is sent as text under exam_id or quiz_id, whichever idParam
                // chooses.
                params.put(idParam(), id);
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

        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * This can be called before any answer is chosen, or even before the questions load; the
     * answers map is sent as it is, empty or not.
     */
    public void submitQuiz() {
        String tag_string_req = "req_quiz_submit";
        String url = submitUrl();
        final String authHeader = "Token " + sessionManager.getDrfToken();
        // The answers go as one JSON object: question id -> option number.
        JSONObject answersJson = new JSONObject();
        try {
            // Unanswered questions are simply absent, so answers 12 to 3 and 15 to 1 become
            // {"12":3,"15":1}, with the string keys JSON requires.
            for (Map.Entry<Integer, Integer> entry : answers.entrySet()) {
                answersJson.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The answers are serialised once, so taps made while the request is in flight are not
        // part of this submission.
        final String answersString = answersJson.toString();
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            String utf8String = new String(response.getBytes("ISO-8859-1"), "UTF-8");
                            JSONObject jObj = new JSONObject(utf8String);
                            // When error is true, the quiz and its stored state stay as they were,
                            // and only the server's message is shown.
                            boolean error = jObj.getBoolean("error");
                            if (error) {
                                Toast.makeText(QuizActivity.this, jObj.getString("message"), Toast.LENGTH_SHORT).show();
                            } else {
                                // Only the success branch reads right, wrong, unanswered and mark;
                                // if one is missing it throws, and the rest of this branch,
                                // including the cleanup, is skipped.
                                tvRight.setText("Right: " + jObj.getString("right"));
                                tvWrong.setText("Wrong: " + jObj.getString("wrong"));
                                tvUnanswered.setText("Unanswered: " + jObj.getString("unanswered"));
                                tvMark.setText("Mark: " + jObj.getString("mark"));
                                // The question panel stays hidden on this screen after a
                                // successful submit, since nothing here shows it again.
                                llQuestion.setVisibility(View.GONE);
                                llResult.setVisibility(View.VISIBLE);

                                // The quiz is done: nothing of it is kept for the next visit.
                                databaseHelper.deleteQuestions(String.valueOf(route), id);
                                databaseHelper.deleteQuizProgress(String.valueOf(route), id);
                                answers.clear();
                                index = 0;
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
                    // Load and submit handle errors the same way; a failed submit deletes nothing,
                    // so the stored answers remain for another try.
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
                params.put(idParam(), id);
                // The answers travel as one JSON string inside a single form field, next to the
                // id.
                params.put("answers", answersString);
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

        // The request is sent asynchronously, and the result panel appears only when the reply is
        // delivered on the main thread.
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
}
