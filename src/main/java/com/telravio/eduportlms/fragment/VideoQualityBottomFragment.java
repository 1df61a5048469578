/*
 * Shows a bottom sheet offering an Auto option plus one radio button for each height of 240, 360,
 * 540, 720 or 1080 found in the "qualities" argument list. The button whose list entry has the
 * position given by "selected_quality" is checked. The user's pick flows as a pixel height from
 * the radio button to setQuality, which maps it back to that entry's position and passes the
 * position to ChapterActivity.setVideoQuality. Auto is passed on as 1000 without any lookup.
 * checkQualities must run after the buttons are found and before the change listener is attached.
 */
package com.telravio.eduportlms.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.telravio.eduportlms.ChapterActivity;
import com.telravio.eduportlms.R;
import com.telravio.eduportlms.helper.SessionManager;
import com.telravio.eduportlms.model.VideoQuality;

import java.util.ArrayList;
import java.util.Collection;

public class VideoQualityBottomFragment extends BottomSheetDialogFragment {

    private RadioButton rb240, rb360, rb540, rb720, rb1080, rbAuto;
    private RadioGroup radioGroup;

    private int route = 0;

    private LinearLayoutManager linearLayoutManager;

    private RecyclerView rvStudents;

    private SessionManager sessionManager;

    /**
     * Each entry pairs a pixel height with a position. The position, not the height, is the value
     * the host receives.
     */
    private ArrayList<VideoQuality> videoQualities = new ArrayList<>();

    /**
     * Stays -1 only when there is no arguments bundle. With a bundle that lacks the key, getInt
     * gives 0.
     */
    private int selected_quality = -1;

    private int activity = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.DialogStyle);
        sessionManager = new SessionManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_video_quality, container, false);
        // Works the same as in the playback-speed sheet: it runs once after the first layout,
        // opens the sheet fully and sets its peek height to 0.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                else{
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                FrameLayout bottomSheet = ((BottomSheetDialog) getDialog()).findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behaviour = BottomSheetBehavior.from(bottomSheet);
                behaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
                behaviour.setPeekHeight(0);
            }
        });

        Bundle args = getArguments();
        if (args != null){
            // Clearing first keeps entries from piling up when the view is created again from the
            // same arguments.
            videoQualities.clear();
            videoQualities.addAll((Collection<VideoQuality>) args.getSerializable("qualities"));
            selected_quality = args.getInt("selected_quality");
            activity = args.getInt("activity");
        }

        rbAuto = view.findViewById(R.id.rbAuto);
        rb240 = view.findViewById(R.id.rb240);
        rb360 = view.findViewById(R.id.rb360);
        rb540 = view.findViewById(R.id.rb540);
        rb720 = view.findViewById(R.id.rb720);
        rb1080 = view.findViewById(R.id.rb1080);

        // Running this before the listener is attached keeps its setChecked calls from triggering
        // setQuality and closing the sheet.
        checkQualities();

        radioGroup = view.findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each height button passes its pixel height, and Auto passes 1000. setQuality
                // forwards 1000 as it is and turns the other values into list positions.
                switch (checkedId){
                    case R.id.rbAuto:
                        setQuality(1000);
                        break;
                    case R.id.rb1080:
                        setQuality(1080);
                        break;
                    case R.id.rb240:
                        setQuality(240);
                        break;
                    case R.id.rb360:
                        setQuality(360);
                        break;
                    case R.id.rb540:
                        setQuality(540);
                        break;
                    case R.id.rb720:
                        setQuality(720);
                        break;
                }
            }
        });

        return view;
    }

    private void checkQualities(){
        // Every height button starts hidden and only heights present in the list are shown. Auto
        // is never hidden.
        rb240.setVisibility(View.GONE);
        rb360.setVisibility(View.GONE);
        rb540.setVisibility(View.GONE);
        rb720.setVisibility(View.GONE);
        rb1080.setVisibility(View.GONE);
        // Stays true unless some entry matches both the selected position and one of the five
        // heights. Example: entries (360, position 0) and (720, position 1) with selected_quality
        // 1 show rb360 and rb720, check rb720, and leave Auto unchecked.
        boolean set_auto = true;
        for (int i = 0; i < videoQualities.size(); i++){
            VideoQuality videoQuality = videoQualities.get(i);
            boolean is_selected = selected_quality == videoQuality.getPosition();
            // An entry with any other height has no button and is skipped, even if it is the
            // selected one, so in that case Auto is checked.
            switch (videoQuality.getHeight()){
                case 240:
                    rb240.setVisibility(View.VISIBLE);
                    if (is_selected){
                        rb240.setChecked(true);
                        set_auto = false;
                    }
                    break;
                case 360:
                    rb360.setVisibility(View.VISIBLE);
                    if (is_selected){
                        rb360.setChecked(true);
                        set_auto = false;
                    }
                    break;
                case 540:
                    rb540.setVisibility(View.VISIBLE);
                    if (is_selected){
                        rb540.setChecked(true);
                        set_auto = false;
                    }
                    break;
                case 720:
                    rb720.setVisibility(View.VISIBLE);
                    if (is_selected){
                        rb720.setChecked(true);
                        set_auto = false;
                    }
                    break;
                case 1080:
                    rb1080.setVisibility(View.VISIBLE);
                    if (is_selected){
                        rb1080.setChecked(true);
                        set_auto = false;
                    }
                    break;
            }
        }
        // Auto is checked only after the loop, so it is set only when no height button was
        // checked.
        if (set_auto){
            rbAuto.setChecked(true);
        }
    }

    /**
     * Only ChapterActivity hosts are served. For any other host nothing is sent and the sheet
     * stays open.
     */
    private void setQuality(int height){
        if (getActivity() instanceof ChapterActivity){
            if (height == 1000){
                ((ChapterActivity) getActivity()).setVideoQuality(1000);
                dismiss();
            }
            else {
                // The first entry with the matching height wins and its position is sent. With the
                // entries above, picking 720 calls setVideoQuality(1). If no entry matches,
                // nothing is sent and the sheet stays open.
                for (int i = 0; i < videoQualities.size(); i++) {
                    VideoQuality videoQuality = videoQualities.get(i);
                    if (videoQuality.getHeight() == height) {
                        ((ChapterActivity) getActivity()).setVideoQuality(videoQuality.getPosition());
                        dismiss();
                        break;
                    }
                }
            }
        }
    }

}
