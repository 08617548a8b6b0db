/*
 * Rating prompt that asks for thumbs up or down, then sends the user to a Play Store rating or a
 * contact form, and can schedule a reminder notification. Construction inflates the layout, wires
 * every button and the rating bar to this view, and fills in text from appName and iconResId. Each
 * click becomes a numbered rate event that is saved through Utility and passed to the optional
 * RatingListener. When remindOnDetach is set, removing the view from its window schedules the rate
 * notification five minutes later.
 */
package com.dalnolor.kidsafebrowser.ui.views;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kidsafebrowser.NotificationPublisher;
import com.dalnolor.kidsafebrowser.RateBroadcastReceiver;
import com.dalnolor.kidsafebrowser.utils.RatingHelper;
import com.dalnolor.kpsbcontrolpanel.ContactActivity;
import com.dalnolor.kpsbcontrolpanel.Utility;

public class RateKPView extends FrameLayout implements OnClickListener, OnRatingBarChangeListener {

    private View thumbsView;
    private ImageView iconView;
    private View ratingsView;
    private View emailView;
    private TextView descriptionView;
    private RatingBar ratingBar;
    private Button playStoreButton;
    /**
     * These default to this app's name and package. packageName decides which app's rating page
     * opens.
     */
    public String appName, packageName;
    /**
     * Starts false. When true, detaching the view schedules a reminder, and choosing thumbs up or
     * the Play Store button clears it.
     */
    public boolean remindOnDetach;
    public int iconResId;
    private RatingListener listener;

    public interface RatingListener {
        public void onRated(RateKPView rateKPView, int ratingEvent);
    }

    public RateKPView(Context context) {
        super(context);
        initViews();
    }

    public RateKPView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public RateKPView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.rate_kp, this);
        thumbsView = findViewById(R.id.rate_kp_thumbs_view);
        iconView = (ImageView) findViewById(R.id.rate_kp_img_icon);
        ratingsView = findViewById(R.id.rate_kp_ratings_view);
        emailView = findViewById(R.id.rate_kp_email_view);
        descriptionView = (TextView) findViewById(R.id.rate_kp_txt_description);
        ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        playStoreButton = (Button) findViewById(R.id.rate_kp_btn_play_store);

        findViewById(R.id.rate_kp_thumbs_down).setOnClickListener(this);
        findViewById(R.id.rate_kp_thumbs_up).setOnClickListener(this);
        playStoreButton.setOnClickListener(this);
        findViewById(R.id.rate_kp_btn_email).setOnClickListener(this);
        ratingBar.setOnRatingBarChangeListener(this);

        appName = getContext().getResources().getString(R.string.ApplicationName);
        packageName = getContext().getPackageName();
        iconResId = R.drawable.app_icon;
        bindContent();
    }

    /**
     * Builds the rate notification in one of two modes. With showInnerNotification it is posted at
     * once under id 9999, and both tapping and dismissing it send broadcasts to
     * RateBroadcastReceiver. Otherwise tapping opens the store listing, and the notification is
     * handed to NotificationPublisher through an alarm so that it appears about five minutes
     * later.
     */
    public static void showRateNotification(Context context, boolean showInnerNotification) {
        NotificationManager notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

        NotificationPublisher.createDefaultChannel(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationPublisher.DEFAULT_CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(context.getString(R.string.rate_notification_title));
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.rate_kp_positive_heading)));
        // The displayed timestamp is 1000 * 60 * 5 = 300,000 ms, five minutes, ahead of now.
        builder.setWhen(System.currentTimeMillis() + (1000 * 60 * 5)); //5 min
        builder.setAutoCancel(true);

        if (showInnerNotification) {
            Intent intent = new Intent(context,RateBroadcastReceiver.class);
            // Android 12 (API 31) and above require every PendingIntent to declare FLAG_MUTABLE or
            // FLAG_IMMUTABLE, hence the paired branches here and below.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setContentIntent(PendingIntent.getBroadcast(context, 9, intent,PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE));
            }else{
                builder.setContentIntent(PendingIntent.getBroadcast(context, 9, intent,PendingIntent.FLAG_CANCEL_CURRENT));
            }
            // The delete intent copies the receiver component and adds the CLEAR_RATE action. That
            // action and request code 10 keep it distinct from the content PendingIntent, which
            // uses request code 9.
            Intent deleteIntent = new Intent(intent);
            deleteIntent.setAction("com.dalnolor.kidsafebrowser.CLEAR_RATE");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setDeleteIntent(PendingIntent.getBroadcast(context,10,deleteIntent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE));
            }else{
                builder.setDeleteIntent(PendingIntent.getBroadcast(context,10,deleteIntent,PendingIntent.FLAG_UPDATE_CURRENT));
            }
            notificationManager.notify(9999, builder.build());
        } else {
            String marketURL = Utility.getMarketURL(false);
            Intent homeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketURL));
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setContentIntent(PendingIntent.getActivity(context, 9, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }else{
                builder.setContentIntent(PendingIntent.getActivity(context, 9, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            }

            // The built notification and its id 994 are packed as extras for
            // NotificationPublisher, the alarm's broadcast target.
            Intent notificationIntent = new Intent(context, NotificationPublisher.class);
            notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, 994);
            notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, builder.build());
            PendingIntent pendingIntent;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getBroadcast(context, 994, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
            }else{
                pendingIntent = PendingIntent.getBroadcast(context, 994, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            }

            // elapsedRealtime counts from boot and includes deep sleep, and
            // ELAPSED_REALTIME_WAKEUP wakes the device, so the alarm fires 300,000 ms later even
            // with the screen off. FLAG_CANCEL_CURRENT replaces any earlier pending reminder.
            long futureInMillis = SystemClock.elapsedRealtime() + (1000 * 60 * 5);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
        }

    }

    /**
     * Reads appName and iconResId on every call, so calling it again picks up changes made to
     * those public fields after construction.
     */
    public void bindContent() {
        iconView.setImageResource(iconResId);
        descriptionView.setText(getContext().getString(R.string.rate_kp_desc, appName));
        playStoreButton.setText(getContext().getString(R.string.rate_kp_btn_play_store, appName));
    }

    @Override
    public void onClick(View v) {
        appName.replaceAll(" ", "");
        // Stays -1 when no branch matches. The value is still saved, but the listener is not called.
        int rateEvent = -1;
        // Thumbs down hides the thumbs, shows the email prompt under the negative heading and
        // records event 2.
        if (v.getId() == R.id.rate_kp_thumbs_down) {
            thumbsView.setVisibility(View.INVISIBLE);
            emailView.setVisibility(View.VISIBLE);
            descriptionView.setText(R.string.rate_kp_negative_heading);
            rateEvent = 2;

            Utility.trackEvent("thumbsDown", "1");
        } else if (v.getId() == R.id.rate_kp_thumbs_up || v.getId() == R.id.rate_kp_btn_play_store) {
            remindOnDetach = false;
            rateEvent = 3;
            // Open the rating page unless RatingHelper already handled the rating
            if (!(getContext() instanceof Activity) || !RatingHelper.getInstance((Activity) getContext()).rateWithGooglePlay()) {
                Utility.stopKidsPlaceService(getContext());
                // Uses the one-argument call for this app's own package, and the package-specific
                // call when packageName names another app.
                if (getContext().getPackageName().equals(packageName)) {
                    RatingHelper.ratingClicked(getContext());
                } else {
                    RatingHelper.ratingClicked(getContext(), packageName);
                }

                Utility.trackEvent("KPSBRatedFromThumbsUp", "1");
            }
        } else if (v.getId() == R.id.rate_kp_btn_email) {
            // The email button opens ContactActivity and records event 4.
            Intent contactForm = new Intent(getContext(), ContactActivity.class);
            getContext().startActivity(contactForm);
            rateEvent = 4;
            Utility.trackEvent("KPSBEmailedFromThumbsDown", "1");
        }
        Utility.saveRateEventValue(getContext(), rateEvent);
        if (listener != null && rateEvent > 0) {
            listener.onRated(this, rateEvent);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Uses the delayed store-link mode, so the reminder arrives five minutes after the view
        // leaves its window.
        if (remindOnDetach) {
            showRateNotification(getContext(), false);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Only user changes count. Any star value is treated like a press of the Play Store button
        // and gives event 3, while programmatic changes to the bar are ignored.
        if (fromUser) {
            onClick(findViewById(R.id.rate_kp_btn_play_store));
        }
    }

    /**
     * Optional. With no listener, clicks are still saved but no one is notified.
     */
    public void setListener(RatingListener listener) {
        this.listener = listener;
    }
}
