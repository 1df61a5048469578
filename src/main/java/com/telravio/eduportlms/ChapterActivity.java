/*
 * Shows one chapter's lessons as a video player above a lesson list, and lets the user watch,
 * bookmark, share, download and delete lesson videos. onCreate wires the views and builds an
 * ExoPlayer, then getLessons posts to the server, refills the lesson list, the per-lesson progress
 * maps and the bookmark ids, and starts the chosen or first lesson. Playback goes through
 * playVideo for remote links or getLocalVideo for a file already in dirPath, using either
 * ExoPlayer or a VideoView depending on player_priority. Watch progress is posted through
 * lessonProgress when the user switches lessons and in onPause. Download state arrives through a
 * broadcast receiver that is registered in onResume and removed in onPause.
 */
package com.telravio.eduportlms;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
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
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.downloader.Status;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telravio.eduportlms.adapter.LessonAdapter;
import com.telravio.eduportlms.app.AppConfig;
import com.telravio.eduportlms.app.AppController;
import com.telravio.eduportlms.fragment.PlayBackSpeedBottomFragment;
import com.telravio.eduportlms.fragment.VideoQualityBottomFragment;
import com.telravio.eduportlms.helper.BounceInterpolator;
import com.telravio.eduportlms.helper.CustomDownloadService;
import com.telravio.eduportlms.helper.DatabaseHelper;
import com.telravio.eduportlms.helper.SessionManager;
import com.telravio.eduportlms.helper.Utils;
import com.telravio.eduportlms.listener.OnLessonItemClick;
import com.telravio.eduportlms.model.Lesson;
import com.telravio.eduportlms.model.LessonProgress;
import com.telravio.eduportlms.model.VideoQuality;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the clickable views registered in onCreate through one onClick that switches on the view
 * id. Clicks on lesson rows come instead through the OnLessonItemClick passed to LessonAdapter.
 */
public class ChapterActivity extends AppCompatActivity implements View.OnClickListener {

    private BottomNavigationView bottomNavigationView;
    private RecyclerView rvLesson;
    private LessonAdapter lessonAdapter;
    /**
     * Filled by getLessons in server order. current_lesson and custom_position are indexes into
     * this list, so it must be non-empty before lessons.get(current_lesson) is read.
     */
    private ArrayList<Lesson> lessons = new ArrayList<>();
    /**
     * Lesson ids the user has bookmarked. Rebuilt from each lessons response and changed locally
     * by triggerBookmark before its request is sent.
     */
    private ArrayList<String> bookmarks = new ArrayList<>();
    private ArrayList<LessonProgress> lessonProgresses = new ArrayList<>();
    private SessionManager sessionManager;
    private ImageButton fullScreenLesson;
    private VideoView html5VideoPlayer;

    /**
     * Last known position in whole seconds for each lesson id, taken from the server and from
     * lessonProgress. playVideo and playHTML5Video seek to it.
     */
    private Map<String, Integer> progressInt = new HashMap<>();
    /**
     * Completion flag per lesson id, shared with LessonAdapter. A true value stops further
     * progress posts and the resume seek for that lesson.
     */
    private Map<String, Boolean> progressBoolean = new HashMap<>();

    private String title = "";
    private RelativeLayout rlContent;

    private boolean fullscreen = false;
    /**
     * Screen width in pixels, read once in onCreate and used by getDisplayHeight for the portrait
     * player height.
     */
    private int width = 0;

    private RelativeLayout rlPlayer;

    private TextView tvTitle, tvPlaybackSpeed, tvPlaybackSpeedSymbol, tvProgress, tvDownload;
    private ImageView ivQuality, ivBookmark, ivShare, ivFlag;
    private PlayerView playerView;
    private SimpleExoPlayer player;
    private CardView cvNotes, cvQuiz, cvWhatsapp;
    private CardView cvDownload, cvPause, cvDelete;
    private LinearLayout llBack;
    private ImageView fullscreenButton;
    private DefaultTrackSelector trackSelector;
    private SwipeRefreshLayout srl;


    private ArrayList<VideoQuality> videoQualities = new ArrayList<>();

    /**
     * Index of the forced video track, or -1 while track selection is adaptive. It is passed to
     * the quality sheet so the sheet can mark the current choice.
     */
    private int selected_quality = -1;
    /**
     * Speed step from -2 to 2, mapped to a rate in setPlayBackSpeed; 0 is normal speed.
     */
    private int selected_speed = 0;
    /**
     * current_lesson is the index of the lesson on screen. custom_position is the index found for
     * the lesson_id extra while the response is parsed.
     */
    private int current_lesson = 0, custom_position = 0;
    private String id;
    private String subject_id;
    private String lesson_id;

    /**
     * Download folder from getRootDirPath. Every file check in this class joins it with "/" and
     * down_file_name.
     */
    String dirPath = "";
    /**
     * down_file_name is built as "v" + lesson id + download string + "file". c_down_file_name
     * keeps the name the running download started with, so its callbacks update that row even
     * after down_file_name changes on a lesson switch.
     */
    String down_url = "", down_file_name = "", c_down_file_name = "";
    private DatabaseHelper databaseHelper;
    /**
     * Set by setupDownloadButton: 0 for not downloading, 1 for queued, downloading or paused, 2
     * for downloaded.
     */
    private int downloadStatus = 0;
    /**
     * Becomes true once a non-empty lesson list is parsed. The receiver ignores broadcasts until
     * then so it never indexes an empty list.
     */
    private boolean lessons_loaded = false;
    /**
     * Prefilled chat text naming the user, the chapter and the current lesson. Rebuilt on each
     * lesson change and sent by the chat button.
     */
    private String msg = "";
    /**
     * From the intent. Route 1 fetches through the bookmarks URL; route 2 with a lesson_id asks
     * for that lesson instead of the chapter.
     */
    private int route = 0;
    private boolean is_bookmark = false;
    /**
     * Player choice from SessionManager. 3 plays mp4 links in the VideoView, 1 is the only value
     * that allows HLS links, and any value other than 1 makes each lesson use its download link as
     * its video link.
     */
    private int player_priority = 1;
    private Lesson downloaded_lesson;

    /**
     * Reacts to the two actions added to mIntentFilter. It updates the download label only when
     * the broadcast's download_id matches the lesson on screen, so another lesson's download never
     * changes this label.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.cynbus.eduport.integer")) {
                final int download_id = intent.getIntExtra("download_id", -1);
                if (download_id != -1 && lessons_loaded) {

                    if (lessons.get(current_lesson).getDownload_id() == download_id) {

                        // The status shown comes from the database row for that id, not from the
                        // intent.
                        Lesson lesson = databaseHelper.getDownloadByDownloadId(String.valueOf(download_id));
                        setupDownloadButton(lesson.getStatus());

                    }
                }
            } else if (intent.getAction().equals("com.cynbus.eduport.progress")) {

                final int taskId = intent.getIntExtra("download_id", -1);
                String progress = intent.getStringExtra("progress");

                if (taskId != -1 && lessons_loaded) {

                    if (lessons.get(current_lesson).getDownload_id() == taskId) {

                        // A progress broadcast without text is ignored.
                        if (progress != null)
                            setupDownloadProgress(progress);

                    }
                }
            }
        }
    };
    private Button btnAuto;
    private Button btnSwitch;
    private Button btnQuality;
    private boolean isShowingTrackSelectionDialog;
    private DefaultBandwidthMeter bandwidthMeter;
    private DataSource.Factory dataSourceFactory;
    private View decorView;
    private AppEventsLogger logger;
    private FirebaseAnalytics mFirebaseAnalytics;
    private IntentFilter mIntentFilter;

    /**
     * Home restarts MainActivity in a fresh task, which clears this activity and the back stack.
     * The other items open their screen on top of this one.
     */
    public BottomNavigationView.OnNavigationItemSelectedListener navListener =
            new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.navigation_home:
                            Intent home = new Intent(getApplicationContext(), MainActivity.class);
                            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(home);
                            break;

                        case R.id.navigation_bookmark:
                            Intent bookmarks = new Intent(getApplicationContext(), BookmarksActivity.class);
                            startActivity(bookmarks);
                            break;

                        case R.id.navigation_exams:
                            Intent exams = new Intent(getApplicationContext(), ExamActivity.class);
                            startActivity(exams);
                            break;

                        case R.id.navigation_solution:
                            Intent material = new Intent(getApplicationContext(), MaterialsActivity.class);
                            startActivity(material);
                            break;

                    }

                    // Returning true marks the tapped item as selected, even when no case matched.
                    return true;
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Disable screen shot
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }

        // Keeps the screen on while this activity is visible, so the screen timeout doesn't cut
        // into playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_chapter);

        decorView = getWindow().getDecorView();
        // The filter is built once here. It is registered in onResume and removed in onPause, so
        // the receiver runs only while the activity is in the foreground.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.cynbus.eduport.integer");
        mIntentFilter.addAction("com.cynbus.eduport.progress");

        dirPath = getRootDirPath(getApplicationContext());

        databaseHelper = new DatabaseHelper(getApplicationContext());

        logger = AppEventsLogger.newLogger(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        width = displayMetrics.widthPixels;
        sessionManager = new SessionManager(getApplicationContext());
        // Read before getLessons runs, because the parser uses it to pick each lesson's link.
        player_priority = sessionManager.getPlayer();

        route = getIntent().getIntExtra("route", 0);
        id = getIntent().getStringExtra("id");
        subject_id = getIntent().getStringExtra("subject_id");
        lesson_id = getIntent().getStringExtra("lesson_id");
        title = getIntent().getStringExtra("title");

        rlPlayer = findViewById(R.id.rlPlayer);
        fullScreenLesson = findViewById(R.id.fullScreenLesson);
        html5VideoPlayer = findViewById(R.id.html5Player);
        tvProgress = findViewById(R.id.tvProgress);
        tvDownload = findViewById(R.id.tvDownload);

        ivBookmark = findViewById(R.id.ivBookmark);
        ivBookmark.setOnClickListener(this);

        ivFlag = findViewById(R.id.ivFlag);
        ivFlag.setOnClickListener(this);

        ivShare = findViewById(R.id.ivShare);
        ivShare.setOnClickListener(this);

        cvDelete = findViewById(R.id.cvDelete);
        cvDelete.setOnClickListener(this);

        cvPause = findViewById(R.id.cvPause);
        cvPause.setOnClickListener(this);

        cvDownload = findViewById(R.id.cvDownload);
        cvDownload.setOnClickListener(this);


        cvNotes = findViewById(R.id.cvNotes);
        cvNotes.setOnClickListener(this);

        cvWhatsapp = findViewById(R.id.cvWhatsapp);
        cvWhatsapp.setOnClickListener(this);

        cvQuiz = findViewById(R.id.cvQuiz);
        cvQuiz.setOnClickListener(this);

        tvTitle = findViewById(R.id.tvTitle);
        rlContent = findViewById(R.id.rlContent);

        bottomNavigationView = findViewById(R.id.bottomNavigationView);
        bottomNavigationView.setOnNavigationItemSelectedListener(navListener);

        rvLesson = findViewById(R.id.rvLesson);
        LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());

        // The adapter holds the same lessons list and progressBoolean map, so refilling them and
        // calling notifyDataSetChanged is enough to redraw the rows.
        lessonAdapter = new LessonAdapter(lessons, progressBoolean,
                getApplicationContext(), new OnLessonItemClick() {
            @Override
            public void onItemClick(int position) {
                // Type 1 is a video lesson. Tapping the lesson that is already playing does
                // nothing.
                if (lessons.get(position).getType() == 1) {

                    if (position != current_lesson) {

                        int duration;
                        int currentTime;

                        // Positions come in whole seconds from whichever player is active. Integer
                        // division drops the remainder, so 5999 ms becomes 5.
                        if (player_priority == 3) {
                            duration = html5VideoPlayer.getDuration() / 1000;
                            currentTime = html5VideoPlayer.getCurrentPosition() / 1000;
                        } else {
                            duration = (int) player.getDuration() / 1000;
                            currentTime = (int) player.getContentPosition() / 1000;
                        }


                        // Progress for the lesson being left is posted only when both values are
                        // positive and the lesson isn't already complete. For example, leaving at
                        // 120 of 600 seconds posts 120 and keeps the lesson incomplete.
                        if (duration > 0 && currentTime > 0) {

                            if (progressBoolean.containsKey(lessons.get(current_lesson).getId())) {
                                if (!progressBoolean.get(lessons.get(current_lesson).getId())) {
                                    lessonProgress(lessons.get(current_lesson).getId(), duration, currentTime, current_lesson);
                                }
                            } else {
                                lessonProgress(lessons.get(current_lesson).getId(), duration, currentTime, current_lesson);
                            }

                        }

                        String l_id = String.valueOf(lessons.get(position).getId());
                        String download_string = lessons.get(position).getDownload_string();

                        // For id "42" and download string "hd" this gives "v42hdfile".
                        // download_video saves under the same name, so isDownloaded can find the
                        // file later.
                        down_file_name = "v" + l_id + download_string + "file";
                        down_url = lessons.get(position).getDownload_url();

                        // current_lesson must change before the play calls below, because they
                        // read the lesson at this index for the title and the resume position.
                        current_lesson = position;

                        // A file already on disk plays locally and its database row is set to
                        // status 1. Otherwise the remote link streams and the delete button is
                        // hidden.
                        if (isDownloaded()) {
                            getLocalVideo(lessons.get(current_lesson).getVideo_url());
                            databaseHelper.updateDownloadStatus(down_file_name, 1);
                            cvDownload.setCardBackgroundColor(getResources().getColor(R.color.green));
                            cvDelete.setVisibility(View.VISIBLE);
                        } else {
                            playVideo(lessons.get(current_lesson).getVideo_url());
                            cvDownload.setCardBackgroundColor(getResources().getColor(R.color.white));
                            cvDelete.setVisibility(View.GONE);
                        }

                        // A JSON null attachment reaches here as the text "null" through
                        // org.json's getString, so that text means no notes.
                        if (lessons.get(current_lesson).getAttachment().equals("null")
                                || lessons.get(current_lesson).getAttachment() == null) {
                            cvNotes.setVisibility(View.GONE);
                        } else {
                            cvNotes.setVisibility(View.VISIBLE);
                        }

                        if (lessons.get(position).isIs_quiz()) {
                            cvQuiz.setVisibility(View.VISIBLE);
                        } else {
                            cvQuiz.setVisibility(View.GONE);
                        }

                        // Sets the bookmark icon and is_bookmark from the id list, so the next tap
                        // on the icon sends the opposite action.
                        if (bookmarks.contains(lessons.get(position).getId())) {
                            ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.ic_bot_bookmark_fill));
                            is_bookmark = true;
                        } else {
                            ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.ic_bot_bookmark));
                            is_bookmark = false;
                        }

                        msg = "Hi.. This is " + sessionManager.getName() + "..\n"
                                + "I've a doubt in :\nChapter : " + title + "\n"
                                + "Video : " + lessons.get(current_lesson).getTitle();

                    }
                } else if (lessons.get(position).getType() == 2) {
                    // Type 2 lessons have no video. Tapping one opens its attachment in
                    // PdfActivity through the Google Docs viewer and leaves the player untouched.
                    Lesson lesson = lessons.get(position);

                    if (!lesson.getAttachment().equals("null")
                            && lesson.getAttachment() != null) {

                        String file_url = lesson.getAttachment();
                        Intent intent = new Intent(getApplicationContext(), PdfActivity.class);
                        intent.putExtra("url", "https://docs.google.com/gview?embedded=true&url=" + file_url);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onNotesClick(int position) {

                Lesson lesson = lessons.get(position);

                if (!lesson.getAttachment().equals("null")
                        && lesson.getAttachment() != null) {

                    String file_url = lesson.getAttachment();
                    Intent intent = new Intent(getApplicationContext(), PdfActivity.class);
                    intent.putExtra("url", "https://docs.google.com/gview?embedded=true&url=" + file_url);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

            }

            @Override
            public void onQuizClick(int position) {

                // Opens the quiz of the tapped row, which need not be the lesson that is playing.
                Intent intent = new Intent(getApplicationContext(), QuizActivity.class);
                intent.putExtra("route", 2);
                intent.putExtra("id", lessons.get(position).getQuizId());
                intent.putExtra("title", lessons.get(position).getTitle());
                startActivity(intent);
            }
        });

        rvLesson.setLayoutManager(llm);
        rvLesson.setAdapter(lessonAdapter);

        tvPlaybackSpeed = findViewById(R.id.tv_play_back_speed);
        tvPlaybackSpeed.setOnClickListener(this);

        tvPlaybackSpeedSymbol = findViewById(R.id.tv_play_back_speed_symbol);
        tvPlaybackSpeedSymbol.setOnClickListener(this);

        ivQuality = findViewById(R.id.ivQuality);
        ivQuality.setOnClickListener(this);
        // Hidden until an HLS source is prepared, because only adaptive streams offer several
        // qualities.
        ivQuality.setVisibility(View.GONE);

        playerView = findViewById(R.id.playerView);
        // The player starts at full width and the height from getDisplayHeight. The fullscreen
        // toggles later swap this height for MATCH_PARENT.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = getDisplayHeight();

        RelativeLayout.LayoutParams paramsHtml = (RelativeLayout.LayoutParams) html5VideoPlayer.getLayoutParams();
        paramsHtml.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        paramsHtml.height = getDisplayHeight();

        bandwidthMeter = new DefaultBandwidthMeter();
        // The adaptive factory lets ExoPlayer pick HLS renditions by measured bandwidth.
        // setVideoQuality later pins a track through this same trackSelector.
        ExoTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        LoadControl loadControl = new DefaultLoadControl();
        player = new SimpleExoPlayer.Builder(getApplicationContext()).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
        playerView.setPlayer(player);

        // One data source factory is shared by every ExoPlayer media source built in this class.
        dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(), Util.getUserAgent(getApplicationContext(), "yourApplicationName"));

        // The fullscreen icon and the back area live inside the player's controller layout, so
        // they are looked up through playerView.
        fullscreenButton = playerView.findViewById(R.id.exo_fullscreen_icon);
        fullscreenButton.setOnClickListener(this);

        llBack = playerView.findViewById(R.id.llBack);
        llBack.setOnClickListener(this);

        // The request is asynchronous. Nothing plays until its response has filled the lessons
        // list.
        getLessons();

        fullScreenLesson.setOnClickListener(this);

    }

    /**
     * Picks the player by link suffix and player_priority. ".mp4" goes to the VideoView when
     * priority is 3 and to ExoPlayer otherwise; ".m3u8" plays through ExoPlayer's HLS source only
     * when priority is 1; any other link shows an error toast.
     */
    private void playVideo(String link) {

        // Both analytics services log an event on every call, including the fallback call from
        // getLocalVideo.
        logger.logEvent("video_watched");
        mFirebaseAnalytics.logEvent("video_watched", null);

        Lesson lesson = lessons.get(current_lesson);
        if (lesson != null) {
            tvTitle.setText(lesson.getTitle());
        }


        if (link.contains(".mp4")) {

            if (player_priority == 3) {
                playHTML5Video(link);
            } else {
                Uri videoUri = Uri.parse(link);
                MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri);
                player.prepare(mediaSource);
                player.setPlayWhenReady(true);
                // A single mp4 file has one rendition, so the quality picker is hidden. The HLS
                // branch shows it instead.
                ivQuality.setVisibility(View.GONE);

                String l_id = lessons.get(current_lesson).getId();

                // A lesson that is incomplete and has a saved position resumes there; a saved 125
                // becomes seekTo(125000) in milliseconds. A lesson with no entry starts at 0.
                if (progressBoolean.containsKey(l_id)) {

                    if (!progressBoolean.get(l_id)) {
                        if (progressInt.containsKey(l_id)) {
                            int current_time = progressInt.get(l_id);
                            player.seekTo(current_time * 1000);
                        }
                    }

                }
            }


        } else if (link.contains(".m3u8")) {

            if (player_priority == 1) {

                Uri videoUri = Uri.parse(link);

                MediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri);
                player.prepare(mediaSource);
                player.setPlayWhenReady(true);
                ivQuality.setVisibility(View.VISIBLE);

                String l_id = lessons.get(current_lesson).getId();

                if (progressBoolean.containsKey(l_id)) {

                    if (!progressBoolean.get(l_id)) {
                        if (progressInt.containsKey(l_id)) {
                            int current_time = progressInt.get(l_id);
                            player.seekTo(current_time * 1000);
                        }
                    }
                }


            } else {
                Toast.makeText(this, "Unsupported video format Error Code 101", Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(this, "Unsupported video format Error Code 100", Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Shows the VideoView and hides ExoPlayer's view, then plays the given URI or file path with a
     * system MediaController anchored to the VideoView.
     */
    private void playHTML5Video(String videoLink) {

        // The fullScreenLesson button becomes visible only in this mode, where it toggles the
        // VideoView's layout.
        fullScreenLesson.setVisibility(View.VISIBLE);
        html5VideoPlayer.setVisibility(View.VISIBLE);
        playerView.setVisibility(View.GONE);

        html5VideoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setOnVideoSizeChangedListener(
                        new MediaPlayer.OnVideoSizeChangedListener() {
                            public void onVideoSizeChanged(
                                    MediaPlayer mp, int width, int height) {
                            }
                        });
            }
        });

        MediaController mediaController = new MediaController(this);
        html5VideoPlayer.setMediaController(mediaController);
        mediaController.setAnchorView(html5VideoPlayer);

        final Uri uri = Uri.parse(videoLink);
        html5VideoPlayer.setVideoURI(uri);
        html5VideoPlayer.start();


        // Set after setVideoURI. VideoView keeps one prepared listener, so this one replaces the
        // listener set above. It runs when the media is ready and seeks to the saved position for
        // lessons that aren't complete.
        html5VideoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {


                String l_id = lessons.get(current_lesson).getId();

                if (progressBoolean.containsKey(l_id)) {

                    if (!progressBoolean.get(l_id)) {
                        if (progressInt.containsKey(l_id)) {
                            int current_time = progressInt.get(l_id);
                            html5VideoPlayer.seekTo(current_time * 1000);
                        }
                    }
                }


            }
        });

        // On completion the video rewinds to the start instead of staying on the last frame.
        html5VideoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {

                Log.e("VDOURLLLL-", videoLink);

                html5VideoPlayer.seekTo(0);
            }
        });

        // Returns true, meaning handled, for rendering start and for buffering start and end.
        // Every other info code returns false.
        MediaPlayer.OnInfoListener onInfoToPlayStateListener = new MediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {

                switch (what) {
                    case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:

                        return true;

                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:

                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:

                        return true;

                    default:
                }
                return false;
            }

        };
        html5VideoPlayer.setOnInfoListener(onInfoToPlayStateListener);
    }

    /**
     * Posts the chapter id, or the lesson id, and rebuilds the progress maps, then the bookmark
     * ids, then the lessons from the response, in that order. It then selects a lesson, plays it
     * and sets the download, notes, quiz and bookmark controls for it.
     */
    public void getLessons() {

        final String tag_string_req = "req_lessons";

        String url = AppConfig.URL_CHAPTER;

        // Route 1 reads the chapter through the bookmarks endpoint. Other routes use the chapter
        // endpoint.
        if (route == 1) {
            url = AppConfig.URL_CHAPTER_BOOKMARKS;
        }

        final String authHeader = "Token " + sessionManager.getDrfToken();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {


            @Override
            public void onResponse(String response) {

                try {
                    // Turns the characters back into bytes as ISO-8859-1 and decodes those bytes
                    // as UTF-8. Multi-byte text that was read one byte per character becomes
                    // readable again.
                    String responseString = new String(response.getBytes("ISO-8859-1"), "UTF-8");
                    JSONObject jObj = new JSONObject(responseString);

                    // Both maps are cleared before the refill, so an entry from an earlier
                    // response can't survive.
                    progressInt.clear();
                    progressBoolean.clear();

                    JSONArray lesson_progresses = jObj.getJSONArray("lesson_progresses");
                    for (int i = 0; i < lesson_progresses.length(); i++) {
                        JSONObject lp = lesson_progresses.getJSONObject(i);
                        // Lesson ids are kept as strings so the map keys match Lesson.getId in
                        // every lookup.
                        String  l_id = lp.getString("lesson");

                        int progress = lp.getInt("progress");
                        boolean completed = lp.getBoolean("completed");

                        progressInt.put(l_id, progress);
                        progressBoolean.put(l_id, completed);

                    }

                    bookmarks.clear();

                    JSONArray json_bookmarks = jObj.getJSONArray("bookmarks");
                    for (int i = 0; i < json_bookmarks.length(); i++) {
                        JSONObject b = json_bookmarks.getJSONObject(i);
                        String lesson = b.getString("lesson");
                        bookmarks.add(lesson);
                    }


                    JSONArray json_lessons = jObj.getJSONArray("lessons");

                    lessons.clear();

                    for (int i = 0; i < json_lessons.length(); i++) {
                        JSONObject l = json_lessons.getJSONObject(i);

                        String id = l.getString("id");
                        String title = l.getString("title");
                        String stream_link = l.getString("stream_link");
                        String download_link = l.getString("download_link");

                        // The stream link is used only when player_priority is 1. Otherwise the
                        // download link, which playVideo expects to end in ".mp4", is used.
                        String video_link = stream_link;

                        if (player_priority != 1) {
                            video_link = download_link;
                        }

                        String thumbnail = l.getString("thumb_image");
                        String attachment = l.getString("attachment");
                        boolean is_quiz = l.getBoolean("is_quiz");
                        int lesson_type = l.getInt("lesson_type");
                        String duration = l.getString("duration");
                        int order = l.getInt("order");
                        String q_id = l.getString("quiz_id");
                        String old_id = l.getString("old_id");
                        String download_string = l.getString("download_string");
                        Lesson video = new Lesson(id, title, video_link, download_link, thumbnail, attachment, duration, lesson_type, order, is_quiz, q_id, old_id);
                        video.setDownload_string(download_string);
                        lessons.add(video);

                        // Keeps the index of the matching lesson. If no lesson matches,
                        // custom_position keeps its previous value, which is 0 on the first load.
                        if (lesson_id != null) {
                            if (id.equals(lesson_id)) {
                                custom_position = i;
                            }
                        }

                    }

                    // The adapter is notified only after every list and map has been refilled.
                    lessonAdapter.notifyDataSetChanged();

                    // An empty lesson list plays nothing, and lessons_loaded stays false.
                    if (lessons.size() > 0) {
                        lessons_loaded = true;

                        // With a lesson_id extra, playback starts at the matched index instead of
                        // the top of the list.
                        if (lesson_id != null) {
                            current_lesson = custom_position;
                            String l_id = String.valueOf(lessons.get(current_lesson).getId());
                            down_url = lessons.get(current_lesson).getDownload_url();
                            String download_string = lessons.get(current_lesson).getDownload_string();
                            down_file_name = "v" + l_id + download_string + "file";
                            if (isDownloaded()) {
                                getLocalVideo(lessons.get(custom_position).getVideo_url());
                                databaseHelper.updateDownloadStatus(down_file_name, 1);
                                cvDownload.setCardBackgroundColor(getResources().getColor(R.color.green));
                                cvDelete.setVisibility(View.VISIBLE);
                            } else {
                                playVideo(lessons.get(custom_position).getVideo_url());
                                cvDownload.setCardBackgroundColor(getResources().getColor(R.color.white));
                                cvDelete.setVisibility(View.GONE);
                            }

                            if (lessons.get(current_lesson).getAttachment().equals("null")
                                    || lessons.get(current_lesson).getAttachment() == null) {
                                cvNotes.setVisibility(View.GONE);
                            } else {
                                cvNotes.setVisibility(View.VISIBLE);
                            }

                            if (lessons.get(current_lesson).isIs_quiz()) {
                                cvQuiz.setVisibility(View.VISIBLE);
                            } else {
                                cvQuiz.setVisibility(View.GONE);
                            }

                            if (bookmarks.contains(lessons.get(current_lesson).getId())) {
                                ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.ic_bot_bookmark_fill));
                                is_bookmark = true;
                            } else {
                                ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.ic_bot_bookmark));
                                is_bookmark = false;
                            }

                            msg = "Hi.. This is " + sessionManager.getName() + "..\n"
                                    + "I've a doubt in :\nChapter : " + title + "\n"
                                    + "Video : " + lessons.get(current_lesson).getTitle();

                        } else {
                            // Without a lesson_id, the lesson at current_lesson, which is 0 on the
                            // first load, supplies the file name and the button states.
                            String l_id = String.valueOf(lessons.get(current_lesson).getId());
                            down_url = lessons.get(current_lesson).getDownload_url();
                            String download_string = lessons.get(current_lesson).getDownload_string();
                            down_file_name = "v" + l_id + download_string + "file";

                            if (isDownloaded()) {
                                getLocalVideo(lessons.get(0).getVideo_url());
                                databaseHelper.updateDownloadStatus(down_file_name, 1);
                                cvDownload.setCardBackgroundColor(getResources().getColor(R.color.green));
                                cvDelete.setVisibility(View.VISIBLE);
                            } else {
                                playVideo(lessons.get(0).getVideo_url());
                                cvDownload.setCardBackgroundColor(getResources().getColor(R.color.white));
                                cvDelete.setVisibility(View.GONE);
                            }

                            if (lessons.get(current_lesson).getAttachment().equals("null")
                                    || lessons.get(current_lesson).getAttachment() == null) {
                                cvNotes.setVisibility(View.GONE);
                            } else {
                                cvNotes.setVisibility(View.VISIBLE);
                            }

                            if (lessons.get(current_lesson).isIs_quiz()) {
                                cvQuiz.setVisibility(View.VISIBLE);
                            } else {
                                cvQuiz.setVisibility(View.GONE);
                            }

                            if (bookmarks.contains(lessons.get(current_lesson).getId())) {
                                ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.ic_bot_bookmark_fill));
                                is_bookmark = true;
                            } else {
                                ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.ic_bot_bookmark));
                                is_bookmark = false;
                            }

                            msg = "Hi.. This is " + sessionManager.getName() + "..\n"
                                    + "I've a doubt in :\nChapter : " + title + "\n"
                                    + "Video : " + lessons.get(current_lesson).getTitle();
                        }

                    }

                } catch (JSONException | UnsupportedEncodingException e) {
                    // A missing key throws JSONException and stops parsing at that point. The
                    // exception is only printed.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Of all the error types, only an authentication failure has an effect: it logs
                // the session out.
                if (error instanceof TimeoutError
                        || error instanceof NoConnectionError) {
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

                // Route 2 with a lesson_id asks for that one lesson. Every other case sends the
                // chapter id from the intent.
                if (route == 2 && lesson_id != null) {
                    params.put("lesson_id", lesson_id);
                } else {
                    params.put("chapter_id", id);
                }


                return params;
            }


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                // The token header is added only while logged in. The content type is always sent.
                if (sessionManager.isLoggedIn()) {
                    params.put("Authorization", authHeader);
                }
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }

        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Route 1 adds the current lesson as a bookmark; any other value removes it. The icon, the id
     * list and is_bookmark change at once, before the server answers, and the request sends the
     * lesson id with the route.
     */
    public void triggerBookmark(int route) {
        if (route == 1) {
            ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.ic_bot_bookmark_fill));
            bookmarks.add(lessons.get(current_lesson).getId());
            is_bookmark = true;
        } else {
            ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.ic_bot_bookmark));
            // remove(Object) drops the first equal id. A missing id leaves the list unchanged.
            bookmarks.remove(lessons.get(current_lesson).getId());
            is_bookmark = false;
        }

        String tag_string_req = "req_bookmark";

        String url = AppConfig.URL_TRIGGER_BOOKMARK;

        final String authHeader = "Token " + sessionManager.getDrfToken();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {


            @Override
            public void onResponse(String response) {

                if (srl != null) {
                    srl.setRefreshing(false);
                }

                try {
                    String responseString = new String(response.getBytes("ISO-8859-1"), "UTF-8");

                    JSONObject jObj = new JSONObject(responseString);

                    boolean error = jObj.getBoolean("error");
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof TimeoutError
                        || error instanceof NoConnectionError) {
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

                params.put("lesson_id", lessons.get(current_lesson).getId());
                params.put("route", String.valueOf(route));

                return params;
            }


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                if (sessionManager.isLoggedIn()) {
                    params.put("Authorization", authHeader);
                }
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }

        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Records the position, marks the lesson complete above 97 percent, adds it to the recent
     * videos, then posts the lesson id, duration and progress in seconds. For example, 590 of 600
     * is 98.3% and counts as complete; 582 of 600 is exactly 97.0% and does not. Every caller here
     * checks that duration is positive before calling.
     */
    public void lessonProgress(final String l_id, final int duration, final int progress, int index) {

        // The local maps update before the post, so a later playVideo in this session resumes from
        // here even if the request fails.
        progressInt.put(l_id, progress);
        float percentage = (progress * 100f) / duration;

        if (percentage > 97) {
            progressBoolean.put(l_id, true);
        } else {
            progressBoolean.put(l_id, false);
        }

        Lesson lesson = lessons.get(index);
        sessionManager.addRecentVideo(lesson.getId(), id, lesson.getTitle(), title, "", duration, progress);

        final String tag_string_req = "req_lesson_progress";

        String url = AppConfig.URL_LESSON_PROGRESS;

        final String authHeader = "Token " + sessionManager.getDrfToken();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {


            @Override
            public void onResponse(String response) {


            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof TimeoutError
                        || error instanceof NoConnectionError) {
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

                params.put("lesson_id", l_id);
                params.put("duration", String.valueOf(duration));
                params.put("progress", String.valueOf(progress));


                return params;
            }


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                if (sessionManager.isLoggedIn()) {
                    params.put("Authorization", authHeader);
                }
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }

        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }


    /**
     * Derives a roughly 16:9 player height from the screen width. A 1080 px wide screen gives 1080
     * / 1.77 = 610.17, truncated to 610.
     */
    private int getDisplayHeight() {
        return (int) (width / 1.77);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            // Both speed views open the same bottom sheet, which is given the current step.
            case R.id.tv_play_back_speed_symbol:
            case R.id.tv_play_back_speed:

                Bundle bundle = new Bundle();
                bundle.putInt("selected_speed", selected_speed);
                PlayBackSpeedBottomFragment playBackSpeedBottomFragment = new PlayBackSpeedBottomFragment();
                playBackSpeedBottomFragment.setArguments(bundle);
                playBackSpeedBottomFragment.show(getSupportFragmentManager(), playBackSpeedBottomFragment.getTag());

                break;

            // Builds the quality list from every track format of renderer 0, group 0. Each index
            // is sent as the override index.
            case R.id.ivQuality:

                videoQualities.clear();

                MappingTrackSelector.MappedTrackInfo mappedTrackInfo =
                        trackSelector.getCurrentMappedTrackInfo();

                // No sheet opens until a source has been prepared and its tracks mapped, because
                // getCurrentMappedTrackInfo returns null before that.
                if (mappedTrackInfo != null) {

                    final TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(0);

                    if (trackGroups.length != 0) {

                        for (int i = 0; i < trackGroups.get(0).length; i++) {

                            try {
                                Format format = trackGroups.get(0).getFormat(i);
                                // A format that can't be read is skipped. List positions can then
                                // differ from track indexes, which is why each VideoQuality keeps
                                // its own index i.
                                int height = format.height;

                                VideoQuality videoQuality = new VideoQuality(i, height);

                                videoQualities.add(videoQuality);

                            } catch (Exception e) {

                            }

                        }

                    }

                    Bundle bundle1 = new Bundle();
                    bundle1.putSerializable("qualities", videoQualities);
                    bundle1.putInt("selected_quality", selected_quality);
                    bundle1.putInt("activity", 0);
                    VideoQualityBottomFragment videoQualityBottomFragment = new VideoQualityBottomFragment();
                    videoQualityBottomFragment.setArguments(bundle1);
                    videoQualityBottomFragment.show(getSupportFragmentManager(), videoQualityBottomFragment.getTag());

                }
                break;

            case R.id.ivFlag:
                setBounceAnimationOnButton(ivFlag);

                final View flagPopView = LayoutInflater.from(this).inflate(R.layout.flag_error_prompt, null);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setView(flagPopView);
                final EditText et_comment = flagPopView.findViewById(R.id.et_new_msg);


                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("Submit",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        PackageManager pm = getPackageManager();
                                        try {

                                            dialog.cancel();
                                        } catch (Exception e) {
                                            Log.e("error-->", e.toString());
                                        }
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
                break;

            // The share text is picked by whether the lowercased default course title contains
            // "sslc" or "plus one". A link built from the session's dynamic link id is appended to
            // it.
            case R.id.ivShare:
                setBounceAnimationOnButton(ivShare);

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, "Learnova");
                String course = sessionManager.getKeyDefaultCourseTitle().toLowerCase();

                String sh_msg = "ഞാനിപ്പോ പഠിക്കുന്നത് Learnova ആപ്പ് നോക്കീട്ടാ. നിങ്ങളും കണ്ട് നോക്ക്. കിടിലൻ ആണ് \uD83D\uDC4D";

                if (course.contains("sslc")) {
                    sh_msg = "ഞാനിപ്പോ SSLC ക്ക് പഠിക്കുന്നത് Learnova ആപ്പ് നോക്കീട്ടാ. നിങ്ങളും കണ്ട് നോക്ക്. കിടിലൻ ആണ് \uD83D\uDC4D";
                } else if (course.contains("plus one")) {
                    sh_msg = "ഞാനിപ്പോ Plus One ന് പഠിക്കുന്നത് Learnova ആപ്പ് നോക്കീട്ടാ. നിങ്ങളും കണ്ട് നോക്ക്. കിടിലൻ ആണ് \uD83D\uDC4D";
                }

                String dynamicURL = "https://links.learnova.example/" + sessionManager.getDynamicLink();
                share.putExtra(Intent.EXTRA_TEXT, sh_msg + "\n\n" + dynamicURL + "\n\n");
                startActivity(Intent.createChooser(share, "Share Via"));
                break;

            case R.id.ivBookmark:
                setBounceAnimationOnButton(ivBookmark);
                // The icon acts as a toggle: a bookmarked lesson sends 0 to remove the bookmark,
                // and any other lesson sends 1 to add it.
                if (is_bookmark) {
                    triggerBookmark(0);
                } else {
                    triggerBookmark(1);
                }
                break;

            case R.id.cvWhatsapp:
                // Works only for free-assist sessions. getPackageInfo throws NameNotFoundException
                // when the chat app is absent, so nothing opens in that case.
                if (sessionManager.isFreeAssist()) {
                    PackageManager pm = getPackageManager();
                    String number = sessionManager.getMentorPhone();
                    try {
                        PackageInfo info = pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                        //Check if package exists or not. If not then code
                        //in catch block will be called
                        if (info != null) {
                            Intent sendIntent = new Intent(Intent.ACTION_MAIN);
                            // msg is URL-encoded so its newlines and spaces survive in the query
                            // string. resolveActivity below stops startActivity from running when
                            // no activity can take the intent.
                            String url = "https://api.whatsapp.com/send?phone=" + number + "&text=" + URLEncoder.encode(msg, "UTF-8");
                            sendIntent.setAction(Intent.ACTION_VIEW);
                            sendIntent.setPackage("com.whatsapp");
                            sendIntent.setData(Uri.parse(url));
                            if (sendIntent.resolveActivity(pm) != null) {
                                startActivity(sendIntent);
                            }
                        }

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        Log.e("error-->", e.toString());
                    }
                } else {
                    Toast.makeText(this, "Upgrade to premium to use this feature", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.llBack:
                // The back area in the player controls behaves like the system back key, so it
                // leaves fullscreen first.
                onBackPressed();
                break;


            case R.id.exo_fullscreen_icon:
                // Toggles fullscreen for the ExoPlayer view. Entering hides the system bars,
                // forces landscape and hides rlContent; leaving restores portrait, the display
                // height and the content. The fullscreen flag is shared with fullScreenLesson,
                // onBackPressed and onWindowFocusChanged.
                if (fullscreen) {

                    fullscreenButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_full_screen));
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().show();
                    }
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
                    params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    params.height = getDisplayHeight();
                    fullscreen = false;
                    rlContent.setVisibility(View.VISIBLE);


                } else {
                    fullscreenButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.exo_icon_fullscreen_exit));
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().hide();
                    }
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
                    params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    params.height = RelativeLayout.LayoutParams.MATCH_PARENT;

                    playerView.setLayoutParams(params);

                    fullscreen = true;
                    rlContent.setVisibility(View.GONE);
                }
                break;

            case R.id.fullScreenLesson:
                // The same toggle for the VideoView used when player_priority is 3. It leaves the
                // fullscreen icon image unchanged.
                if (fullscreen) {

                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().show();
                    }
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) html5VideoPlayer.getLayoutParams();
                    params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    params.height = getDisplayHeight();
                    fullscreen = false;
                    rlContent.setVisibility(View.VISIBLE);


                } else {

                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().hide();
                    }
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) html5VideoPlayer.getLayoutParams();
                    params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    params.height = RelativeLayout.LayoutParams.MATCH_PARENT;

                    html5VideoPlayer.setLayoutParams(params);

                    fullscreen = true;
                    rlContent.setVisibility(View.GONE);
                }
                break;

            case R.id.cvNotes:
                // Opens the notes of the lesson on screen. The button is visible only when that
                // lesson has an attachment.
                Lesson lesson = lessons.get(current_lesson);

                if (!lesson.getAttachment().equals("null")
                        && lesson.getAttachment() != null) {
                    String file_url = lesson.getAttachment();
                    Intent intent = new Intent(getApplicationContext(), PdfActivity.class);
                    intent.putExtra("url", "https://docs.google.com/gview?embedded=true&url=" + file_url);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                break;

            case R.id.cvQuiz:

                Intent intentQuiz = new Intent(getApplicationContext(), QuizActivity.class);
                intentQuiz.putExtra("route", 2);
                intentQuiz.putExtra("id", lessons.get(current_lesson).getQuizId());
                intentQuiz.putExtra("title", lessons.get(current_lesson).getTitle());
                startActivity(intentQuiz);
                break;


            case R.id.cvPause:


                // Pauses only a download that is running, then swaps the pause button back for the
                // download button.
                if (PRDownloader.getStatus(downloadId) == Status.RUNNING) {

                    PRDownloader.pause(downloadId);
                    cvDownload.setVisibility(View.VISIBLE);
                    cvPause.setVisibility(View.GONE);
                    Log.e("downloadId paused-->", "" + downloadId);


                }

                break;
            case R.id.cvDownload:
                try {
                    // A file that already exists is not downloaded again. Otherwise the buttons
                    // swap at once and the download waits for the permission check.
                    File file = new File(dirPath + "/" + down_file_name);
                    if (file.exists()) {
                        Toast.makeText(this, "Already Downloaded..", Toast.LENGTH_SHORT).show();
                    } else {


                        cvPause.setVisibility(View.VISIBLE);
                        cvDownload.setVisibility(View.GONE);

                        permissionCheck();
                    }
                } catch (Exception e) {
                    Log.e("Exc filecheck-->", "" + e.toString());
                }
                break;
            case R.id.cvDelete:

                // The File is captured before the dialog opens, so "Yes" deletes the lesson that
                // was on screen when delete was tapped.
                final File myFile = new File(dirPath + "/" + down_file_name);
                AlertDialog alertDialog2 = new AlertDialog.Builder(this).create();
                alertDialog2.setTitle("ALERT !!");
                alertDialog2.setMessage("Are you sure to delete the video :\n\n" + lessons.get(current_lesson).getTitle().trim() + " ?");
                alertDialog2.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog2.setButton(DialogInterface.BUTTON_POSITIVE, "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Deletes the canonical file first. If it still exists,
                                    // deleteFile removes a file with the same name from the app's
                                    // private files folder. The database row is then removed and
                                    // the card returns to white.
                                    myFile.getCanonicalFile().delete();
                                    if (myFile.exists()) {
                                        getApplicationContext().deleteFile(myFile.getName());
                                    }
                                    databaseHelper.deleteDownload(down_file_name);
                                    Toast.makeText(ChapterActivity.this, "deleted..", Toast.LENGTH_SHORT).show();
                                    cvDelete.setVisibility(View.GONE);
                                    cvDownload.setCardBackgroundColor(getResources().getColor(R.color.white));
                                } catch (Exception e) {
                                    Log.e("Exce-->", e.toString());
                                }

                            }
                        });
                alertDialog2.show();


                break;
            default:
                break;
        }
    }


    /**
     * Maps the step to a rate: -2 to 0.5, -1 to 0.75, 0 to 1, 1 to 1.25, 2 to 1.5. An unknown step
     * keeps 1 but still sets it, with the label "1.0". Only ExoPlayer's speed is changed here.
     */
    public void setPlayBackSpeed(int speed) {

        selected_speed = speed;
        float val = 1;
        switch (speed) {
            case -2:
                val = 0.5f;
                break;
            case -1:
                val = 0.75f;
                break;
            case 0:
                val = 1f;
                break;
            case 1:
                val = 1.25f;
                break;
            case 2:
                val = 1.5f;
                break;
            default:
                break;
        }

        PlaybackParameters playbackParameters = new PlaybackParameters(val);


        if (speed == 0) {
            // Step 0 passes null instead of a parameters object and shows "1" rather than "1.0".
            player.setPlaybackParameters(null);
            tvPlaybackSpeed.setText("1");
        } else {
            player.setPlaybackParameters(playbackParameters);
            tvPlaybackSpeed.setText(val + "");
        }

    }

    /**
     * The value 1000 clears every override and sets selected_quality back to -1. Any other value
     * pins that track index in group 0 of renderer 0; for example, 2 forces the third listed
     * format. This needs prepared tracks, since it reads the mapped track info.
     */
    public void setVideoQuality(int quality) {

        if (quality == 1000) {
            trackSelector.setParameters(trackSelector.buildUponParameters().clearSelectionOverrides());
            selected_quality = -1;
        } else {

            MappingTrackSelector.MappedTrackInfo mappedTrackInfo =
                    trackSelector.getCurrentMappedTrackInfo();
            DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(0, quality);
            trackSelector.setParameters(trackSelector.buildUponParameters().setSelectionOverride(0, trackSelector.getCurrentMappedTrackInfo().getTrackGroups(0), override));

            Format format = mappedTrackInfo.getTrackGroups(0).get(0).getFormat(quality);
            int height = format.height;

            selected_quality = quality;

        }
    }

    @Override
    public void onBackPressed() {

        // In fullscreen, back restores portrait mode and the ExoPlayer view's height instead of
        // leaving the activity.
        if (fullscreen) {

            fullscreenButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_full_screen));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            params.height = getDisplayHeight();
            fullscreen = false;
            rlContent.setVisibility(View.VISIBLE);


        } else {
            super.onBackPressed();

        }

    }


    @Override
    protected void onPause() {

        // Unregistering pairs with the registration in onResume. Both run on every foreground
        // cycle, so the receiver is never removed twice.
        unregisterReceiver(mReceiver);
        player.setPlayWhenReady(false);

        // Before the activity leaves the foreground, progress for a video lesson is saved under
        // the same rules as a lesson switch.
        if (lessons.size() > 0) {

            Lesson lesson1 = lessons.get(current_lesson);

            if (lesson1.getType() == 1) {

                int duration, currentTime;

                if (player_priority == 3) {
                    duration = html5VideoPlayer.getDuration() / 1000;
                    currentTime = html5VideoPlayer.getCurrentPosition() / 1000;
                } else {
                    duration = (int) player.getDuration() / 1000;
                    currentTime = (int) player.getContentPosition() / 1000;
                }

                if (duration > 0 && currentTime > 0) {
                    if (progressBoolean.containsKey(lesson1.getId())) {
                        if (!progressBoolean.get(lesson1.getId())) {
                            lessonProgress(lesson1.getId(), duration, currentTime, current_lesson);
                        }
                    } else {
                        lessonProgress(lesson1.getId(), duration, currentTime, current_lesson);
                    }
                }
            }
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the ExoPlayer built in onCreate, so the player isn't used after this point.
        player.release();
        super.onDestroy();
    }

    private void permissionCheck() {

        // The download starts only when both storage permissions are granted. If any is denied,
        // nothing happens.
        Dexter.withContext(this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                if (multiplePermissionsReport.areAllPermissionsGranted()) {

                    download_video();

                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {

            }
        }).check();

    }

    /**
     * Id of the last download started. The pause button and the download callbacks use it.
     */
    private int downloadId;

    private void downloadVideo() {

        downloadId = PRDownloader.download(down_url, dirPath, down_file_name)
                .build()
                .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                    @Override
                    public void onStartOrResume() {

                        PRDownloader.pause(downloadId);

                        Lesson lesson = lessons.get(current_lesson);
                        lesson.setVideo_file(down_file_name);
                        lesson.setDownload_id(downloadId);
                        lesson.setStatus(1);

                        Intent intent = new Intent(getApplicationContext(), CustomDownloadService.class);
                        startService(intent);

                    }
                })
                .setOnProgressListener(new OnProgressListener() {
                    @Override
                    public void onProgress(Progress progress) {

                    }
                })
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {


                    }

                    @Override
                    public void onError(com.downloader.Error error) {

                    }
                });

    }

    /**
     * Uses the first external files folder when external storage is mounted, and the internal
     * files folder otherwise. All download paths in this class are built from the result.
     */
    public String getRootDirPath(Context context) {
        if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File file = ContextCompat.getExternalFilesDirs(context.getApplicationContext(), null)[0];
            return file.getAbsolutePath();
        } else {
            return context.getApplicationContext().getFilesDir().getAbsolutePath();
        }
    }

    private String getRandom() {
        Random generator = new Random();
        return String.valueOf(generator.nextInt(90000) + 10000);
    }

    /**
     * Status 1 shows Queued, 2 Downloading, 3 Paused and 4 Downloaded; any other value shows
     * Download. downloadStatus becomes 1 for the first three, 2 for status 4 and 0 otherwise.
     */
    private void setupDownloadButton(int status) {

        switch (status) {

            case 1:
                tvDownload.setText("  Queued");
                downloadStatus = 1;
                break;

            case 2:
                tvDownload.setText("  Downloading");
                downloadStatus = 1;
                break;

            case 3:
                tvDownload.setText("  Paused");
                downloadStatus = 1;
                break;

            case 4:
                tvDownload.setText("  Downloaded");
                downloadStatus = 2;
                break;

            default:
                tvDownload.setText("  Download");
                downloadStatus = 0;
                break;
        }

    }

    /**
     * Shows the text from the progress broadcast as it arrives, with the same two-space indent as
     * the status labels.
     */
    private void setupDownloadProgress(String progress) {
        tvDownload.setText("  " + progress);
    }

    /**
     * Replaces any database row for this file with a fresh one at status 0, then starts the
     * download into dirPath under c_down_file_name.
     */
    private void download_video() {
        c_down_file_name = down_file_name;
        databaseHelper.deleteDownload(c_down_file_name);
        databaseHelper.insertDownload(lessons.get(current_lesson).getTitle(),
                lessons.get(current_lesson).getId(), c_down_file_name, "", 0);

        downloadId = PRDownloader.download(down_url, dirPath, c_down_file_name)
                .build()
                .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                    @Override
                    public void onStartOrResume() {

                        // If the downloader reports this id as already completed, the green card
                        // and the delete button are shown at once.
                        if (PRDownloader.getStatus(downloadId) == Status.COMPLETED) {
                            Toast.makeText(ChapterActivity.this, "Already downloaded..", Toast.LENGTH_SHORT).show();
                            PRDownloader.pause(downloadId);
                            cvDownload.setCardBackgroundColor(getResources().getColor(R.color.green));
                            cvDelete.setVisibility(View.VISIBLE);
                        }

                        Toast.makeText(ChapterActivity.this, "Download Started..", Toast.LENGTH_SHORT).show();
                    }
                })
                .setOnPauseListener(new OnPauseListener() {
                    @Override
                    public void onPause() {
                        cvDownload.setVisibility(View.VISIBLE);
                        cvPause.setVisibility(View.GONE);
                        Toast.makeText(ChapterActivity.this, "Download paused. 1", Toast.LENGTH_SHORT).show();
                    }
                })
                .setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel() {
                        cvDownload.setVisibility(View.VISIBLE);
                        cvPause.setVisibility(View.GONE);
                        Toast.makeText(ChapterActivity.this, "Download paused. 2", Toast.LENGTH_SHORT).show();
                    }
                })
                .setOnProgressListener(new OnProgressListener() {
                    @Override
                    public void onProgress(Progress progress) {
                        // Shows bytes so far over total bytes as a megabyte line formatted by
                        // Utils.
                        tvProgress.setText("" + Utils.getProgressDisplayLine(progress.currentBytes, progress.totalBytes));
                    }
                })
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        cvDownload.setVisibility(View.VISIBLE);
                        cvPause.setVisibility(View.GONE);
                        Log.e("onDownloadComplete-->", "DownloadComplete------------------------------");
                        Toast.makeText(ChapterActivity.this, "Download Completed..", Toast.LENGTH_SHORT).show();
                        cvDownload.setCardBackgroundColor(getResources().getColor(R.color.green));
                        cvDelete.setVisibility(View.VISIBLE);
                        // Status 1 is the same value written when a lesson's file is found on disk
                        // during a lesson switch.
                        databaseHelper.updateDownloadStatus(c_down_file_name, 1);
                    }

                    @Override
                    public void onError(com.downloader.Error error) {
                        Log.e("down_onError-->", "" + error.getServerErrorMessage());
                        cvDownload.setVisibility(View.VISIBLE);
                        cvPause.setVisibility(View.GONE);
                        // cancelAll cancels every PRDownloader download, not only this one.
                        PRDownloader.cancelAll();

                    }
                });


        Log.e("downloadId start-->", "" + downloadId);
    }


    /**
     * Plays the file named by down_file_name from dirPath, so callers must set down_file_name
     * first. If the file is gone, it falls back to playVideo with the remote link.
     */
    public void getLocalVideo(String link) {

        logger.logEvent("video_watched");
        mFirebaseAnalytics.logEvent("video_watched", null);

        Lesson lesson = lessons.get(current_lesson);
        if (lesson != null) {
            tvTitle.setText(lesson.getTitle());
        }

        ivQuality.setVisibility(View.GONE);

        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

        MediaSource mediaSource = null;
        try {

            File file = new File(dirPath + "/" + down_file_name);
            if (file.exists()) {

                File mpFile = File.createTempFile("appcache", "extension", getApplicationContext().getCacheDir());
                mpFile.delete();

                if (player_priority == 3) {
                    // With player_priority 3 the local file also plays in the VideoView. Otherwise
                    // ExoPlayer reads it through a progressive source with the default extractors.
                    playHTML5Video(file.getPath());
                } else {
                    Uri uri = Uri.parse(file.getPath());

                    mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).
                            setExtractorsFactory(extractorsFactory).createMediaSource(uri);
                    player.prepare(mediaSource);
                    player.setPlayWhenReady(true);

                }

            } else {

                playVideo(link);
            }
        } catch (Exception e) {
            Log.e("Exc filecheck htm-->", "" + e.toString());
        }



    }

    /**
     * For example, 1572864 and 10485760 bytes give "1.50MB/10.00MB".
     */
    public String getProgressDisplayLine(long currentBytes, long totalBytes) {
        return getBytesToMBString(currentBytes) + "/" + getBytesToMBString(totalBytes);
    }

    private String getBytesToMBString(long bytes) {
        // Locale.ENGLISH keeps the decimal separator a dot whatever the device locale.
        return String.format(Locale.ENGLISH, "%.2fMB", bytes / (1024.00 * 1024.00));
    }

    /**
     * Plays the bounce animation on the tapped icon with a custom interpolator; the icon's action
     * runs without waiting for it.
     */
    private void setBounceAnimationOnButton(ImageView imageView) {
        final Animation mBounce = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);

        BounceInterpolator bounceInterpolator = new BounceInterpolator(0.1, 30.0);
        mBounce.setInterpolator(bounceInterpolator);
        imageView.startAnimation(mBounce);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // While fullscreen, the immersive flags and the hidden action bar are applied again
        // whenever the window regains focus, such as after a dialog closes.
        if (fullscreen) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so download broadcasts update the screen only
        // while it is in the foreground.
        registerReceiver(mReceiver, mIntentFilter);

    }

    /**
     * Returns true only if a file named down_file_name exists in dirPath. Any exception during the
     * check counts as not downloaded.
     */
    private boolean isDownloaded() {
        boolean downloaded = false;

        try {
            File file = new File(dirPath + "/" + down_file_name);
            if (file.exists()) {
                downloaded = true;
            }
        } catch (Exception e) {

        }

        return downloaded;
    }
}
