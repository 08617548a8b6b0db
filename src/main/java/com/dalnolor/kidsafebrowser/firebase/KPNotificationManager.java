package com.dalnolor.kidsafebrowser.firebase;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kidsafebrowser.ui.activities.FirebaseDialogActivity;
import com.dalnolor.kidsafebrowser.ui.activities.FirebaseWebViewActivity;
import com.dalnolor.kidsafebrowser.ui.activities.OnboardingActivity;
import com.dalnolor.kidsafebrowser.NotificationPublisher;
import com.dalnolor.kidsplace.sdk.KPUtility;
import com.dalnolor.kpsbcontrolpanel.Utility;
import com.dalnolor.kpsbcontrolpanel.inapp.LicenseStatusActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KPNotificationManager {
    private static final String TAG = "KPNotificationManager";
    private static final String TOPIC_MESSAGES = "kpsb_messages";

    /**
     * Eagerly created single instance; context is static, so every caller shares whichever value
     * was set last.
     */
    private static final KPNotificationManager _instance = new KPNotificationManager();
    private static Context context;
    private AppLifecycle appLifecycle;

    Random notificationIdRandom = new Random();

    public static KPNotificationManager getInstance() {
        return _instance;
    }

    private void setContext(Context context) {
        KPNotificationManager.context = context;
    }

    public static String getToken() {
        try {
            // String.valueOf never returns null, so null comes back only when the Firebase call
            // throws, and init then gives up.
            return String.valueOf(FirebaseMessaging.getInstance().getToken() );
        }catch (Exception e){
            Utility.logErrorMsg("getTOken",TAG,e);
            return null;
        }
    }


    public void init(Application application) {
        try {
            // A null token means the Firebase call threw; nothing is registered and context stays
            // unset.
            if(this.getToken()==null){
                return;
            }
            // appLifecycle doubles as the initialized flag, so repeated calls, such as one from
            // each service creation, do nothing.
            if (appLifecycle != null)
                return;

            // Context starts as the Application so messages can be handled before any activity has
            // been seen.
            setContext( application );

            application.registerActivityLifecycleCallbacks( appLifecycle = new AppLifecycle() );
            FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_MESSAGES);


            // Per-locale topics: with a default locale of en-US this adds kpsb_messages_en and
            // kpsb_messages_us, plus one built from Utility.getLocale.
            FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_MESSAGES + "_" + Locale.getDefault().getLanguage().toLowerCase());
            FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_MESSAGES + "_" + Locale.getDefault().getCountry().toLowerCase());
            FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_MESSAGES + "_" + Utility.getLocale());
            String token = this.getToken();

            sendRegistrationToServer(token);

        } catch (Exception e) {
            Utility.logErrorMsg("init", TAG, e);

        }
    }

    void handleNotification(RemoteMessage remoteMessage){

        try{
            // Only messages with data entries are handled; one carrying just a notification part
            // is ignored here.
            if (remoteMessage.getData().size() > 0) {
                int notificationId=notificationId();
                Utility.trackThings("firebaseNotification", context);
                Map<String, String> data = remoteMessage.getData();
                // The stored id serves as both the notification id and the PendingIntent request
                // code, and travels on as params.id.
                data.put( PushMessage.NOTIFICATION_ID, String.valueOf( notificationId ) );

                // if kids place installed then create notification first
                if( KPUtility.isKidsPlaceInstalled(context) != -1 &&  Utility.getChildLockSetting(context)) {
                    // prompt: also show the message right away, default false
                    boolean prompt = false;
                    // Boolean.parseBoolean yields true only for a case-insensitive true, so a
                    // missing or other value means no immediate prompt.
                    try { prompt = Boolean.parseBoolean( data.get( PushMessage.PROMPT ) ); } catch( Exception e ) {}

                    // The notification text is the Firebase notification body when one was
                    // supplied, otherwise the title entry from the data.
                    sendNotification( data, remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : data.get( PushMessage.TITLE ) );
                    if( prompt ) //prompt user after notification
                        handleNotification( data );
                } else {
                    // otherwise, prompt now
                    handleNotification( data );
                }
            }
        }catch (Exception e){
            Utility.logErrorMsg("handleNotifictaion",TAG,e);

        }

    }

    private int notificationId() {
        // Returns an id from 9000 to 9999; nextInt(1000) gives 0 to 999, so for example 437
        // becomes 9437.
        return 9000 + notificationIdRandom.nextInt( 1000 );
    }

    private void sendNotification(Map<String, String> data, String title) {
        // Before init there is no context and nothing is posted.
        if( context == null )
            return;

        Intent intent = new Intent( context, OnboardingActivity.class );
        // Every data entry, including the generated id, is copied into the extras
        // OnboardingActivity receives when the notification is tapped.
        for (String s : data.keySet()) {
            intent.putExtra( s,data.get( s ) );
        }
        // Using the id as request code keeps PendingIntents of different notifications distinct
        // instead of one replacing another's extras; FLAG_ONE_SHOT lets each be sent once.
        PendingIntent pendingIntent = PendingIntent.getActivity( context, Integer.parseInt( data.get( PushMessage.NOTIFICATION_ID ) ), intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE );

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION );
        // The builder only names the channel, so the channel is created before the notification is
        // built and posted.
        NotificationPublisher.createDefaultChannel( context );
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder( context, NotificationPublisher.DEFAULT_CHANNEL_ID )
                .setSmallIcon( R.drawable.kpsb_notification )
                .setContentTitle( context.getString( R.string.app_name ) )
                .setContentText( title )
                .setAutoCancel( true )
                .setSound( defaultSoundUri )
                .setContentIntent( pendingIntent );

        NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
        notificationManager.notify( Integer.parseInt( data.get( PushMessage.NOTIFICATION_ID ) ), notificationBuilder.build() );
    }

    public void handleNotification(Map<String, String> data)  {

        try{
            Context context = KPNotificationManager.context;
            String type = data.get( PushMessage.TYPE );
            // A message without a type is dropped before any parsing.
            if( type == null )
                return;

            NotificationParams params = new NotificationParams();

            params.title = data.get( PushMessage.TITLE );
            params.message = data.get( PushMessage.MESSAGE );
            params.action = data.get( PushMessage.ACTION );
            // Messages from the other entry points already carry an id; a fresh one is drawn only
            // when it is missing.
            params.id = data.get( PushMessage.NOTIFICATION_ID ) != null ? data.get( PushMessage.NOTIFICATION_ID ) : String.valueOf( notificationId() );

            // PIN entry defaults to required under the same isKidsPlaceInstalled and child lock
            // condition that decides on a notification; an explicit pin_required value then
            // overrides it.
            if( KPUtility.isKidsPlaceInstalled(context) != -1 &&  Utility.getChildLockSetting(context))
                params.pinRequired = true;
            else
                params.pinRequired = false;

            try { if( data.get( PushMessage.PIN_REQUIRED ) != null ) params.pinRequired = Boolean.parseBoolean( data.get( PushMessage.PIN_REQUIRED ) ); } catch( ParseException e ) {}

            String dataS = data.get( PushMessage.DATA );
            Pattern pattern = Pattern.compile( PushMessage.DATA_SCHEME_PATTERN );
            final Matcher matcher = pattern.matcher( dataS );

            if( matcher.find() ) {
                params.scheme = matcher.group( 1 );
                params.data = matcher.group( 2 );

                // Only dialog and web types open a screen; any other type, such as info, is parsed
                // but not shown.
                switch( type ) {
                    // context required
                    case PushMessage.Types.DIALOG:
                        if( context != null )
                            showDialogMessage( params );
                        break;

                    // context required
                    case PushMessage.Types.WEB:
                        if( context != null )
                            showWebMessage( params );
                        break;
                }
            }
        }catch (Exception e){
            Utility.logErrorMsg("handleNotification",TAG,e);

        }
    }
    /**
     * Same flow as handleNotification(RemoteMessage) for a map built elsewhere with its own title;
     * there is no empty-data check, and the generated id is written into the caller's map.
     */
    public void handleRemoteNotificationData(HashMap<String, String>data,String title) {
        try {
            int notificationId = notificationId();
            Utility.trackThings("firebaseNotification", context);
            data.put(PushMessage.NOTIFICATION_ID, String.valueOf(notificationId));

            // if kids place installed then create notification first
            if (KPUtility.isKidsPlaceInstalled(context) != -1 && Utility.getChildLockSetting(context)) {
                // prompt: also show the message right away, default false
                boolean prompt = false;
                try {
                    prompt = Boolean.parseBoolean(data.get(PushMessage.PROMPT));
                } catch (Exception e) {
                }

                sendNotification(data, title);
                if (prompt) //prompt user after notification
                    handleNotification(data);
            } else {
                // otherwise, prompt now
                handleNotification(data);
            }
        }catch (Exception e){
            Utility.logErrorMsg("handleNotifictaion",TAG,e);

        }
    }
    private void showDialogMessage(NotificationParams params) {
        Intent intent = new Intent( context, FirebaseDialogActivity.class );
        intent.putExtra( "params", params );
        // NEW_TASK is needed because context may be the Application rather than an activity.
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        context.startActivity( intent );
    }

    private void showWebMessage(NotificationParams params) {
        Intent intent = new Intent( context, FirebaseWebViewActivity.class );
        intent.putExtra( "params", params );
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        context.startActivity( intent );
    }

    public void handleClickFor(String scheme, String data) {
        if( context == null )
            return;

        try {
            // Unknown schemes fall through the switch and do nothing.
            switch( scheme ) {
                case PushMessage.DataSchemes.OPEN: {
                    // For open, data is a package name whose main activity is launched; if none
                    // resolves, stopKidsPlaceService runs and the store page from
                    // getMarketURLFromPackage opens with a referrer query string appended.
                    Intent intent = new Intent( Intent.ACTION_MAIN );
                    intent.setPackage( data );
                    try {
                        context.startActivity( intent );
                    } catch( ActivityNotFoundException exception ) {
                        // open play store for this app
                        Utility.stopKidsPlaceService( context );
                        intent = new Intent( Intent.ACTION_VIEW,
                                Uri.parse( Utility.getMarketURLFromPackage( data, true )+"&"+Utility.getPlayStoreReferredQS("frirebaseNotification") ) );
                        context.startActivity( intent );
                    }
                    break;
                }
                case PushMessage.DataSchemes.STORE: {
                    // store goes straight to the store page, calling stopKidsPlaceService first
                    // just as the open fallback does.
                    Utility.stopKidsPlaceService( context );
                    Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( Utility.getMarketURLFromPackage( data, true )+"&"+Utility.getPlayStoreReferredQS("frirebaseNotification") ) );
                    context.startActivity( intent );
                    break;
                }
                case PushMessage.DataSchemes.PITCH: {
                    Intent intent = new Intent( context, LicenseStatusActivity.class );
                    context.startActivity( intent );
                    break;
                }
                // For web, the single data string fills data, message and scheme alike, and the
                // title is the application name.
                case PushMessage.DataSchemes.WEB:
                    NotificationParams params = new NotificationParams();
                    params.title = context.getResources().getString( R.string.ApplicationName );
                    params.data = data;
                    params.message = data;
                    params.scheme = data;
                    showWebMessage( params );
                    break;
            }
        }catch (Exception e){
            Utility.logErrorMsg("handleClickFor",TAG,e);
        }
    }

    private void sendRegistrationToServer(String token) {
    }

    /**
     * Keys read from the push data map, and the values type and scheme are compared with.
     */
    private interface PushMessage {
        /**
         * Group 1 lazily takes everything before the first :// and group 2 everything after it.
         */
        String DATA_SCHEME_PATTERN = "(.*?):\\/\\/(.*)";

        String TYPE = "type";
        String TITLE = "title";
        String MESSAGE = "message";
        String ACTION = "action";
        String DATA = "data";
        String NOTIFICATION_ID = "notification_id";
        String PROMPT = "prompt";
        String PIN_REQUIRED = "pin_required";

        interface Types {
            String DIALOG = "dialog";
            String INFO = "info";
            String WEB = "web";
        }

        interface DataSchemes {
            String STORE = "store";
            String OPEN = "open";
            String WEB = "web";
            String PITCH = "pitch";
        }
    }
    /**
     * Keeps context on the latest created, started or resumed activity so screens open from a live
     * activity; when that activity is destroyed, it falls back to the Application so the static
     * field does not hold a destroyed activity.
     */
    class AppLifecycle implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            setContext( activity );
        }

        @Override
        public void onActivityStarted(Activity activity) {
            setContext( activity );
        }

        @Override
        public void onActivityResumed(Activity activity) {
            setContext( activity );
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            try {
                // Only the activity currently held is replaced; destroying any other activity
                // leaves context as it is.
                if (activity.equals(context))
                    setContext(activity.getApplication());
            }catch (Exception e){
                Utility.logErrorMsg("onActivityDestroyed",TAG,e);
            }
        }
    }
}
