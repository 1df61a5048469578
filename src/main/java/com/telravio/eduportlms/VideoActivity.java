/*
 * Plays a downloaded video file from the app's storage with ExoPlayer. onCreate secures and
 * darkens the window, sizes the player from the screen width and builds the player; when the
 * intent names a file, getLocalVideo prepares and starts it. The play-when-ready state is saved in
 * onPause and restored in onResume, and the player is released in onDestroy. Clicks toggle
 * fullscreen, go back, or open a speed sheet whose choice is applied through setPlayBackSpeed, and
 * back leaves fullscreen before it leaves the screen.
 */
package com.telravio.eduportlms;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.telravio.eduportlms.fragment.PlayBackSpeedBottomFragment;
import com.telravio.eduportlms.helper.DatabaseHelper;
import com.telravio.eduportlms.helper.Utils;

import java.io.File;

public class VideoActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * playWhenReady carries the play state across pause and resume, and fullscreen records which
     * layout the player is in.
     */
    private boolean isShowingTrackSelectionDialog, fullscreen = false, playWhenReady = true;
    private ImageView fullscreenButton, ivQuality;
    private PlayerView playerView;

    private LinearLayout llBack;
    private SimpleExoPlayer player;
    private DefaultBandwidthMeter bandwidthMeter;
    private DefaultTrackSelector trackSelector;
    private DataSource.Factory dataSourceFactory;
    private DatabaseHelper databaseHelper;
    /**
     * The screen width in pixels, read once in onCreate and used for the portrait player height.
     */
    private int width = 0;
    private String dirPath = "";
    private TextView tvTitle;

    private TextView tvProgress, tvPlaybackSpeed, tvPlaybackSpeedSymbol;
    /**
     * A speed step from -2 to 2, where 0 means normal. It is passed to the speed sheet so the
     * sheet can mark the current choice.
     */
    private int selected_speed = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        // FLAG_SECURE keeps this window's content out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // The status bar color can only be set from API 21, and it needs the flag that lets the
        // window draw system bar backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }

        // Keeps the display on while this screen is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        databaseHelper = new DatabaseHelper(getApplicationContext());

        width = displayMetrics.widthPixels;
        dirPath = Utils.getRootDirPath(getApplicationContext());

        playerView = findViewById(R.id.playerView);

        // The params are changed in place before the first layout pass, so the new height takes
        // effect without a setLayoutParams call.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) playerView.getLayoutParams();

        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = getDisplayHeight();


        bandwidthMeter = new DefaultBandwidthMeter();
        ExoTrackSelection.Factory factory = new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(factory);

        DefaultLoadControl loadControl = new DefaultLoadControl();

        // The player is built once for each activity, and every later method uses it on the
        // assumption that onCreate has run.
        player = new SimpleExoPlayer.Builder(getApplicationContext()).setTrackSelector(trackSelector).setLoadControl(loadControl).build();

        playerView.setPlayer(player);

        dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(), Util.getUserAgent(getApplicationContext(), "yourApplicationName"));

        // These controls sit inside the player view's own control layout, so they are looked up on
        // playerView and not on the activity.
        fullscreenButton = playerView.findViewById(R.id.exo_fullscreen_icon);
        fullscreenButton.setOnClickListener(this);

        llBack = playerView.findViewById(R.id.llBack);
        llBack.setOnClickListener(this);


        ivQuality = findViewById(R.id.ivQuality);
        ivQuality.setVisibility(View.GONE);


        tvPlaybackSpeed = findViewById(R.id.tv_play_back_speed);
        tvPlaybackSpeed.setOnClickListener(this);

        tvPlaybackSpeedSymbol = findViewById(R.id.tv_play_back_speed_symbol);
        tvPlaybackSpeedSymbol.setOnClickListener(this);


        // Without a "file" extra the player is never prepared and the screen shows an empty
        // player.
        String filename = getIntent().getStringExtra("file");

        if (filename != null) {
            getLocalVideo(filename);
        }
    }

    /**
     * Looks for the file in the app's root download directory. If it is there, it is played from
     * its path; if not, its download record is removed and the user is told.
     */
    public void getLocalVideo(String filename) {
        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

        try {
            if (new File(dirPath + "/" + filename).exists()) {
                // The temp file created here is not used, so it is deleted at once.
                File.createTempFile("cynbus", "extension", getApplicationContext().getCacheDir()).delete();

                File videoFile = new File(dirPath + "/" + filename);
                // A path with no scheme is read by the default data source as a local file.
                Uri videoUrl = Uri.parse(videoFile.getPath());

                ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).setExtractorsFactory(extractorsFactory).createMediaSource(videoUrl);
                player.prepare(videoSource);
                player.setPlayWhenReady(true);

            } else {
                databaseHelper.deleteDownload(filename);
                Toast.makeText(this, "File not found", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any failure is logged and shown, leaving the player unprepared with a blank view.
            Log.e("Exc filecheck htm-->", "" + e.toString());
            Toast.makeText(this, "Unable to play the video", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Example: a width of 1080 px gives 1080 / 1.77 = 610.17, which is cast down to 610 px, close
     * to a 16:9 frame.
     */
    private int getDisplayHeight() {
        return (int) (width / 1.77);
    }

    /**
     * Playback stops while the screen is in the background and goes on as it was on return.
     */
    @Override
    protected void onPause() {
        // The state is saved before pausing, so a video the user had paused stays paused on
        // return.
        playWhenReady = player.getPlayWhenReady();
        player.setPlayWhenReady(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first start this is true, its default value.
        player.setPlayWhenReady(playWhenReady);
    }

    @Override
    protected void onDestroy() {

        // Frees the player's decoders and other resources; after this the player cannot be used.
        player.release();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.exo_fullscreen_icon:

                // Leaving fullscreen brings back the system bars, the action bar, portrait
                // orientation and the height based on width.
                if (fullscreen) {
                    fullscreenButton.setImageDrawable(ContextCompat.getDrawable(VideoActivity.this, R.drawable.icon_full_screen));
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().show();
                    }

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playerView.getLayoutParams();

                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = getDisplayHeight();

                    fullscreen = false;
                } else {
                    fullscreenButton.setImageDrawable(ContextCompat.getDrawable(VideoActivity.this, R.drawable.exo_icon_fullscreen_exit));
                    // Entering fullscreen hides the status and navigation bars in sticky immersive
                    // mode, so a swipe shows them only for a moment.
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().hide();
                    }

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    // setLayoutParams makes the player lay itself out again at the full window
                    // size.
                    playerView.setLayoutParams(params);

                    fullscreen = true;
                }
                break;


            case R.id.llBack:

                // Goes through onBackPressed, so pressing back while in fullscreen first leaves
                // fullscreen.
                onBackPressed();

                break;

            case R.id.tv_play_back_speed:
            // The speed value and its symbol both open the same sheet.
            case R.id.tv_play_back_speed_symbol:

                Bundle bundle = new Bundle();
                bundle.putInt("selected_speed", selected_speed);
                PlayBackSpeedBottomFragment f = new PlayBackSpeedBottomFragment();
                f.setArguments(bundle);
                f.show(getSupportFragmentManager(), f.getTag());


                break;
        }
    }


    /**
     * Maps a step to a speed multiplier: 2 gives 1.5, 1 gives 1.25, 0 gives 1, -1 gives 0.75 and
     * -2 gives 0.5, while any other value keeps 1. For example, step -1 sets 0.75x and the label
     * reads "0.75".
     */
    public void setPlayBackSpeed(int speed) {

        selected_speed = speed;

        float speedX = 1;
        switch (speed) {
            case 2:
                speedX = 1.5f;
                break;
            case 1:
                speedX = 1.25f;
                break;
            case 0:
                speedX = 1;
                break;
            case -1:
                speedX = 0.75f;
                break;
            case -2:
                speedX = 0.5f;
                break;
        }

        PlaybackParameters param = new PlaybackParameters(speedX);

        // Step 0 passes null instead of the 1x parameters and sets the label to "1". A step
        // outside the switch sends 1x parameters instead, and its label reads "1.0".
        if (speed == 0) {
            player.setPlaybackParameters(null);

            tvPlaybackSpeed.setText("" + 1);
        } else {
            player.setPlaybackParameters(param);
            tvPlaybackSpeed.setText("" + speedX);
        }


    }

    @Override
    public void onBackPressed() {
        // In fullscreen, back restores the portrait layout the same way the fullscreen button does
        // and keeps the screen open; only a back press outside fullscreen leaves the screen.
        if (fullscreen) {
            fullscreenButton.setImageDrawable(ContextCompat.getDrawable(VideoActivity.this, R.drawable.icon_full_screen));
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_VISIBLE);

            if (getSupportActionBar() != null)
                getSupportActionBar().show();

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playerView.getLayoutParams();

            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = getDisplayHeight();

            fullscreen = false;
        } else
            super.onBackPressed();
    }
}
