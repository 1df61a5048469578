/*
 * Shows a bottom sheet of five playback-speed radio buttons and pre-checks the one matching the
 * "selected_speed" argument. A speed travels as a code from -2 to 2, one code per button in the
 * order rb5x, rb75x, rbNormal, rb125x, rb15x. When the user picks a button, setSpeed passes its
 * code to the host's setPlayBackSpeed and closes the sheet. Only ChapterActivity and VideoActivity
 * hosts receive the code.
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

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.telravio.eduportlms.ChapterActivity;
import com.telravio.eduportlms.R;
import com.telravio.eduportlms.VideoActivity;

public class PlayBackSpeedBottomFragment extends BottomSheetDialogFragment {

    private RadioButton rb5x, rb75x, rbNormal, rb125x, rb15x;
    private RadioGroup radioGroup;

    /**
     * Codes -2 and -1 check rb5x and rb75x. A code outside -2 to 2 leaves every button unchecked.
     */
    private int selected_speed = 0;

    // 0 - normal; 1 -- 1.25x; 2 -- 1.5x

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here in onCreate, because it has to be in place before the dialog
        // is built.
        setStyle(STYLE_NORMAL, R.style.DialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_play_back_speed, container, false);
        // Runs after the first layout pass, when the dialog's design_bottom_sheet frame exists. It
        // opens the sheet fully instead of at its peek height. Setting the peek height to 0 leaves
        // nothing visible in the collapsed state.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so that it runs only once.
                // removeGlobalOnLayoutListener is the older name, for releases before Jelly Bean.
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
            // getInt returns 0 when the key is absent, so a bundle without "selected_speed" checks
            // rbNormal.
            selected_speed = args.getInt("selected_speed");
        }

        rb5x = view.findViewById(R.id.rb5x);
        rb75x = view.findViewById(R.id.rb75x);
        rbNormal = view.findViewById(R.id.rbNormal);
        rb125x = view.findViewById(R.id.rb125x);
        rb15x = view.findViewById(R.id.rb15x);

        // This pre-check happens before the change listener is attached below, so it does not call
        // setSpeed and close the sheet straight away.
        if (selected_speed == -2){
            rb5x.setChecked(true);
        }
        else if (selected_speed == -1){
            rb75x.setChecked(true);
        } else if (selected_speed == 0){
            rbNormal.setChecked(true);
        } else if (selected_speed == 1){
            rb125x.setChecked(true);
        } else if (selected_speed == 2){
            rb15x.setChecked(true);
        }

        radioGroup = view.findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Tapping the button that is already checked is not a change, so the sheet stays
                // open.
                switch (checkedId){
                    case R.id.rb5x:
                        setSpeed(-2);
                        break;
                    case R.id.rb75x:
                        setSpeed(-1);
                        break;
                    case R.id.rbNormal:
                        setSpeed(0);
                        break;
                    case R.id.rb125x:
                        setSpeed(1);
                        break;
                    case R.id.rb15x:
                        setSpeed(2);
                        break;
                }
            }
        });

        return view;
    }

    /**
     * If the host is any other activity, nothing is sent and the sheet stays open.
     */
    private void setSpeed(int speed){
        if (getActivity() instanceof ChapterActivity){
            ((ChapterActivity) getActivity()).setPlayBackSpeed(speed);
            dismiss();
        }
        else if (getActivity() instanceof VideoActivity){
            ((VideoActivity) getActivity()).setPlayBackSpeed(speed);
            dismiss();
        }
    }

}
