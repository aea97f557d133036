/*
 * Runs on the Timer thread two seconds after a pause with no resume. It stops session tracking,
 * turns off proxy selection and pauses the local proxy, then records WAS_IN_BACKGROUND so the next
 * resume reverses this.
 */
package com.ixmelor.sdk;

import android.app.Activity;
import android.content.Context;

import java.util.TimerTask;

final class BackgroundTimerTask extends TimerTask {
    final ActivityLifecycleTracker owner;
    final Activity activity;

    BackgroundTimerTask(ActivityLifecycleTracker owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    public final void run() {
        this.owner.sdk.sessionTracker.pause();
        this.owner.sdk.proxySelector.enabled = false;
        this.owner.sdk.localProxy.pause();
        this.activity.getSharedPreferences("com.ixmelor.NMActivityLifeCycleCallbacks", Context.MODE_PRIVATE).edit().putBoolean("WAS_IN_BACKGROUND", true).apply();
    }
}
