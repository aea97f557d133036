/*
 * Detects when the whole app goes to the background and comes back, using a two-second grace
 * period between an activity pausing and any activity resuming. onActivityPaused schedules a
 * BackgroundTimerTask that pauses the SDK and sets a WAS_IN_BACKGROUND flag in SharedPreferences.
 * onActivityResumed cancels any pending timer. If the flag is set, it resumes the session and
 * starts a ResumeTask thread, then clears the flag. An exception in either callback shuts the SDK
 * down.
 */
package com.ixmelor.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private final String TAG = ActivityLifecycleTracker.class.getSimpleName();
    private Timer timer;
    private TimerTask timerTask;
    IxmelorManager sdk;

    public ActivityLifecycleTracker(IxmelorManager sdk) {
        this.sdk = sdk;
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    public void onActivityStarted(Activity activity) {

    }

    public void onActivityResumed(Activity activity) {
        try {
            SharedPreferences preferences = activity.getSharedPreferences("com.ixmelor.NMActivityLifeCycleCallbacks", Context.MODE_PRIVATE);
            if (preferences.getBoolean("WAS_IN_BACKGROUND", false)) {
                sdk.sessionTracker.resume();

                new Thread(new ResumeTask(this)).start();
            }

            // Cancelling here keeps a switch between activities from counting as backgrounding: A
            // pauses at 0 s and B resumes at 0.3 s, so the task due at 2 s never runs.
            if (timerTask != null) {
                timerTask.cancel();
            }

            if (timer != null) {
                timer.cancel();
            }

            preferences.edit().putBoolean("WAS_IN_BACKGROUND", false).apply();
        } catch (Exception ex) {
            IxmelorManager.getInstance().shutdown();
        }
    }

    public void onActivityPaused(Activity activity) {
        try {
            // the app counts as backgrounded if no activity resumes within two seconds
            this.timer = new Timer();
            this.timerTask = new BackgroundTimerTask(this, activity);
            this.timer.schedule(this.timerTask, 2000L);
        } catch (Exception ex) {
            IxmelorManager.getInstance().shutdown();
        }
    }

    public void onActivityStopped(Activity activity) {

    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    public void onActivityDestroyed(Activity activity) {

    }
}
