/*
 * Runs a timed countdown on the intent service's worker thread before an automatic duty status
 * change. startCountdown plays an alert, opens a countdown dialog once and then broadcasts new
 * text each second. If the count runs out and nothing cancelled it, it starts a possibly backdated
 * ChangeDutyStatusTask for the target duty type. The volatile flags are shared with hold() and
 * resume(), which other threads call while the loop sleeps.
 */
package com.valnovo.mobileclient.service;

import android.annotation.SuppressLint;
import android.util.Log;

import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.DutyType;
import com.brisazo.util.DateUtils;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.fragment.dialog.DialogManager;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.task.ChangeDutyStatusTask;
import com.valnovo.mobileclient.utils.AppPreferences;

@SuppressLint("Registered")
public class AscCountdownNotificationService extends org.androidannotations.api.support.app.AbstractIntentService {

    private final static String TAG = "com.valnovo.mobileclient.service.a";

    private volatile boolean countdownActive = false;
    /**
     * Only hold() sets this and only resume() clears it; while it is true the loop shows no
     * messages and cannot end.
     */
    private volatile boolean onHold = false;

    public AscCountdownNotificationService() {
        super("AscNotificationService");
        // Asks for the start intent to be redelivered if the process dies before handling
        // finishes, so the countdown is restarted instead of lost.
        setIntentRedelivery(true);
    }

    void startCountdown(DutyType targetDutyType, boolean moving) {
        final int countdownDuration;

        // For example, moving gives 30 s and endOfCountdownTime = start + 30000 ms; 1000L keeps
        // the product in long.
        if (moving) {
            countdownDuration = 30;
        } else {
            countdownDuration = 60;
        }
        long actionTimeStamp = System.currentTimeMillis();
        long endOfCountdownTime = actionTimeStamp + countdownDuration * 1000L;

        boolean asc_was_running = false;
        countdownActive = true;

        int seconds_left = countdownDuration;

        playTransitionSound(moving);

        // With 30 s the messages show 30 down to 0, the loop sleeps 31 times and exits with
        // seconds_left at -1. The condition groups as (countdownActive && --seconds_left >= 0) ||
        // onHold, so the count still drops during a hold, and a hold keeps looping until resume()
        // clears both flags.
        do {
            if (!onHold) {  // if not on hold
                String message = null;

                if (moving) {
                    // from stationary to target
                    message = getString(R.string.asc_countdown_to_moving_description,
                            targetDutyType.getHumanName(), seconds_left);
                } else {
                    // from moving to target
                    message = getString(R.string.asc_countdown_to_stationary_description,
                            seconds_left);
                }

                // The first visible tick opens the dialog; later ticks only broadcast updated text
                // to it.
                if(asc_was_running) {
                    EventBus.broadcast("com.valnovo.mobileclient.ASC_COUNTDOWN_RUNNING", "MESSAGE", message, "TIME_OF_END", endOfCountdownTime);
                } else {
                    DialogManager.showDialog(this, DialogType.DIALOG_ASC_COUNTDOWN,
                            "MESSAGE", message,
                            "TIME_TO_END", endOfCountdownTime,
                            "DUTY_TYPE", targetDutyType);
                    asc_was_running = true;
                }

            }
            sleepOneSecond();
        } while (countdownActive && --seconds_left >= 0 || onHold);

        Driver driver = DriverSession2.getLegacyDriver();

        // Backdating counts from when the countdown began. For example, a stationary countdown
        // started at T with an interval of 300000 records T - 300000, and a moving one records T.
        // Otherwise the time after the loop is used, and a null driver always takes that branch.
        long taskTimeStamp;
        
        // if a driver auto status change backdating is enabled
        if (driver != null && driver.ascBackdating) {

            // if moving then backdate by 0 else backdate by configured interval
            taskTimeStamp = actionTimeStamp - (moving ? 0 : driver.getAutoStatusChangeInterval());

            Log.i(TAG, "there is backdating. action was taken on [" + DateUtils.format(actionTimeStamp) + "] " +
                    "change is on [" + DateUtils.format(taskTimeStamp) + "]");
        } else {
            taskTimeStamp = System.currentTimeMillis();
            
            Log.i(TAG, "there is no backdating. action was taken on [" + DateUtils.format(actionTimeStamp) + "] " +
                    "change is on [" + DateUtils.format(taskTimeStamp) + "]");
        }

        // normal workflow
        // if the countdown ends
        if (seconds_left <= 0 && countdownActive) {
            // Reached only after a full run, with seconds_left at -1, and only if resume() did not
            // clear countdownActive. Listeners hear that it elapsed before the non-manual change
            // task starts.
            EventBus.broadcast("com.valnovo.mobileclient.ASC_COUNTDOWN_ELAPSED");

            // automatic status change
            new ChangeDutyStatusTask().
                    setOrigin(1).
                    setManualChange(false).
                    setDutyType(targetDutyType).
                    setDriver(driver).
                    setEventTime(taskTimeStamp).
                    start();
        }

        countdownActive = false;
    }

    private void playTransitionSound(boolean moving) {
        if (AppPreferences.getInstance().isAscSoundEnabled()) {
            if (moving) {
                EventBus.broadcast("PLAY_ALERT", "SOUND_TYPE", R.raw.asc_triggered_from_on_duty_to_driving);
            } else {
                EventBus.broadcast("PLAY_ALERT", "SOUND_TYPE", R.raw.asc_triggered_from_driving_to_on_duty);
            }
        }
    }

    /**
     * A caught interrupt is swallowed and ends the wait early, so a tick can last less than a
     * second.
     */
    private void sleepOneSecond() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            // interruption is ignored
        }
    }

    /**
     * Clearing both flags ends the loop at its next check, even from a hold, and skips the status
     * change.
     */
    protected void resume() {
        onHold = false;
        countdownActive = false;
    }

    protected void hold() {
        onHold = true;
    }

}
