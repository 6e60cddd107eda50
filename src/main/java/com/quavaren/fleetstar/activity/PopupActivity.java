/*
 * Shows an over-speed warning popup pinned to the top of the window, turning the screen on and
 * appearing over the lock screen. Only the Dismiss button or a 10-second timer closes it, and back
 * presses and outside touches are ignored.
 */
package com.quavaren.fleetstar.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.quavaren.fleetstar.R;

public class PopupActivity extends Activity{

    /**
     * In milliseconds: 10 × 1000 gives 10 seconds before the popup closes itself.
     */
    private static final int SELF_STOP_ALARM_TIME = 10*1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.layout_custom_dialog);
        this.getWindow().getAttributes().gravity = Gravity.TOP;
        // Lets the warning show over the keyguard and dismiss it. The next call adds
        // keep-screen-on and turn-screen-on so the warning is seen even when the display was off.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Together with the empty onBackPressed, this leaves the Dismiss button and the timer as
        // the only ways to close it.
        this.setFinishOnTouchOutside(false);
        TextView headerView = (TextView) this.findViewById(R.id.headerText);
        headerView.setText("Warning !!");
        TextView messageView = (TextView) this.findViewById(R.id.textview_message);
        messageView.setText("You are over speeding the vehicle");
        Button yes = (Button) this.findViewById(R.id.btn_yes);
        yes.setText("Dismiss");
        Button ok = (Button) this.findViewById(R.id.btn_ok);
        // The shared dialog layout has three buttons; the other two are hidden while keeping their
        // space, leaving only the relabelled yes button usable.
        ok.setVisibility(View.INVISIBLE);
        Button no = (Button) this.findViewById(R.id.btn_no);
        no.setVisibility(View.INVISIBLE);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPopupActivity();
            }
        });

        startStopForPopupActivityTimer();
    }

    @Override
    public void onBackPressed() {
        //Do nothing here this will prevent the user from closing this activity
    }

    private void startStopForPopupActivityTimer(){
        /* Closes the popup on its own after SELF_STOP_ALARM_TIME */
        CountDownTimer stopAlarmTimer = new CountDownTimer(SELF_STOP_ALARM_TIME, SELF_STOP_ALARM_TIME) {
            @Override
            public void onTick(long v) {
                //do nothing
            }

            @Override
            public void onFinish() {
                stopPopupActivity();
            }
        };

        // The interval equals the total time, and onTick is empty, so onFinish, which closes the
        // popup, is the only callback that acts.
        stopAlarmTimer.start();
    }

    private void stopPopupActivity(){
        finish();
    }

}
