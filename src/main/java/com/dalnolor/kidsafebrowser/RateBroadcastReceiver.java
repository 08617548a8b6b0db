/*
 * Handles a broadcast: the CLEAR_RATE action records that the user has rated, and any other action
 * opens the rating activity.
 */
package com.dalnolor.kidsafebrowser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalnolor.kidsafebrowser.utils.RatingHelper;

public class RateBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.dalnolor.kidsafebrowser.CLEAR_RATE".equals(intent.getAction())) {
            RatingHelper.markUserRated(context);
            return;
        }
        Intent ratePage = new Intent(context, RateKPSBActivity.class);
        // The receiver's context is not an activity, so starting an activity from it needs the
        // new-task flag.
        ratePage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(ratePage);
    }
}
