/*
 * Routes the URI of the incoming intent before the browser opens, and always finishes itself
 * afterwards. onCreate sends subscription-purchase paths to handleDeepLink, which starts the
 * discounted upgrade flow and records campaign analytics. The /free90dayinvite path either resumes
 * onboarding, when the EULA is not yet accepted, or opens BrowserActivity with the URI. Any other
 * URI is handed to BrowserActivity as its data, and an exception during routing falls back to
 * opening BrowserActivity without data.
 */
package com.dalnolor.kidsafebrowser.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dalnolor.kpsbcontrolpanel.RemoteConfigFetcher;
import com.dalnolor.kpsbcontrolpanel.Utility;

/**
 * An {@link Activity} which is launched before {@link BrowserActivity} in order
 * to handle incoming intents that want deep links to the contents of our app.
 *
 */
public class ParseDeepLinkActivity extends Activity {
    /**
     * A purchase path marks the discounted subscription for this app session, loads SKUs from the
     * URI and starts the upgrade; any other URI opens BrowserActivity without passing the data on.
     * Campaign tracking then runs inside its own try, so a tracking failure is only logged and
     * does not undo the navigation already started.
     */
    private void handleDeepLink(Uri data) {
        if (data != null) {
           String deepLinkPath = data.getPath();
            // The purchase path may be a prefix or a suffix, so both /home/subscription/purchase/x
            // and /app/home/subscription/purchase qualify; onCreate applies the same test.
            if (deepLinkPath != null && (deepLinkPath.startsWith("/home/subscription/purchase") || deepLinkPath.endsWith("/home/subscription/purchase"))) {
            	
            	Utility.setDisplayDiscountedSubForAppSession(true);
            	RemoteConfigFetcher.updateSKUsFromUri(this, data);
            	Utility.upgrade(this, true);
            	
            
            } else {

                Intent browserIntent = new Intent(this, BrowserActivity.class);
                startActivity(browserIntent);

            }
            
            
            
            //Track campaign deeplink data
            //Send information relating to how they got into the app at first...deeplink campaigns etc.
            try{
                 // A stored referrer takes priority as the campaign source; without one, the utm
                 // parameters are read from the deep link itself.
                 Uri parsedUri = Utility.getReferrer(this);
                if (parsedUri != null) {
                    Utility.trackEvent("campaign_details", parsedUri.toString());
                    // String.valueOf turns a missing parameter into the text null, which is why
                    // the campaign check below compares with "null". Each value is cut to at most
                    // 100 characters, so a 130-character source keeps its first 100.
                    String utm_source = String.valueOf(parsedUri.getQueryParameter("utm_source"));
                    String utm_medium = String.valueOf(parsedUri.getQueryParameter("utm_medium"));
                    String utm_campaign = String.valueOf(parsedUri.getQueryParameter("utm_campaign"));
                    Bundle param = new Bundle();
                    param.putString("source", utm_source.substring(0, Math.min(utm_source.length(), 100)));
                    param.putString("medium", utm_medium.substring(0, Math.min(utm_medium.length(), 100)));
                    // Without a utm_campaign, the deep link path is sent as the campaign instead.
                    if (utm_campaign.equals("null")) {
                        param.putString("campaign", deepLinkPath.substring(0, Math.min(deepLinkPath.length(), 100)));
                    } else {
                        param.putString("campaign", utm_campaign.substring(0, Math.min(utm_campaign.length(), 100)));
                    }
                    Utility.trackEvents("campaign_details", param);
                    Utility.trackEvent("deeplinkReferrer", deepLinkPath.substring(0, Math.min(deepLinkPath.length(), 100)));
                    Utility.trackEvents("deeplinkEvent", param);
                                 	
                   Utility.trackDeeplinkCampaign("deeplinkEvent", parsedUri.toString(), getApplicationContext());

                } else {

                    Bundle param = new Bundle();
                    String utm_source = String.valueOf(data.getQueryParameter("utm_source"));
                    String utm_medium = String.valueOf(data.getQueryParameter("utm_medium"));
                    String utm_campaign = String.valueOf(data.getQueryParameter("utm_campaign"));
                    param.putString("source", utm_source.substring(0, Math.min(utm_source.length(), 100)));
                    param.putString("medium", utm_medium.substring(0, Math.min(utm_medium.length(), 100)));
                    if (utm_campaign.equals("null")) {
                        param.putString("campaign", deepLinkPath.substring(0, Math.min(deepLinkPath.length(), 100)));
                    } else {
                        param.putString("campaign", utm_campaign.substring(0, Math.min(utm_campaign.length(), 100)));
                    }
                    Utility.trackEvents("campaign_details", param);
                    // In this branch the path is cut to 31 characters, not 100, for the search and
                    // deeplinkReferrer events.
                    Utility.trackEvent("search", deepLinkPath.substring(0, Math.min(deepLinkPath.length(), 31)));
                    Utility.trackEvent("deeplinkReferrer", deepLinkPath.substring(0, Math.min(deepLinkPath.length(), 31)));
                    Utility.trackDeeplinkCampaign("deeplinkEvent", data.toString(), getApplicationContext());


                }


            } catch(Exception e){
                // Logged without the exception object; tracking errors never reach the catch in
                // onCreate.
                Utility.logErrorMsg("Failed to parse deep link", "ParseDeepLinkActivity");
            }

        } else {
            // With no URI there is nothing to track, and the browser opens without data.
            Utility.logErrorMsg("Failed to open deep link", "ParseDeepLinkActivity");
            Intent browserIntent = new Intent(this, BrowserActivity.class);
            startActivity(browserIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            // The incoming intent
            Intent incomingIntent = getIntent();


            // Nothing to parse without data
            if(incomingIntent == null || incomingIntent.getData()==null){
                finish();
                return;
            }
            // Get the deep link from the intent that was used to open this Activity
            if(incomingIntent.getData().getPath()!=null && (incomingIntent.getData().getPath().startsWith("/home/subscription/purchase") || incomingIntent.getData().getPath().endsWith("/home/subscription/purchase"))){

                handleDeepLink(incomingIntent.getData());
            }else if(incomingIntent.getData() != null && incomingIntent.getData().getPath()!=null && incomingIntent.getData().getPath().equals("/free90dayinvite")){
                // A false EULA_KEY means onboarding is unfinished, so the invitation is retrieved
                // and onboarding resumes instead of the browser opening.
                if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(OnboardingActivity.EULA_KEY, false)){
                    Utility.retrieveInvitationLink(this);
                    Utility.continueOnBoarding(this);
                }else{
                    Intent intent = new Intent(this, BrowserActivity.class);
                    // The invite URI is forwarded so that BrowserActivity receives it as its data.
                    intent.setData(incomingIntent.getData());
                    startActivity(intent);
                }
            }else{
                // Normal link... let the BrowserActivity launch after this activity is finished
                Intent browserIntent = new Intent(this , BrowserActivity.class);
                // Set the intent data so that we can read it back in BrowserActivity
                browserIntent.setData(incomingIntent.getData());
                // Then launch the BrowserActivity
                startActivity(browserIntent);
            }

            // Recorded after each routed URI; the early return for a missing URI skips it, and so
            // does an exception thrown before it.
            Utility.trackThings("ParseDeepLinkActivity", ParseDeepLinkActivity.this.getApplicationContext());
        }
        catch (Exception e) {
            Utility.logErrorMsg("Failed to open deep link", "ParseDeepLinkActivity" , e);
            // The fallback opens BrowserActivity without the URI.
            Intent browserIntent = new Intent(this , BrowserActivity.class);
            startActivity(browserIntent);
        }
        // Runs on every other path, including after the catch, so this activity never stays in the
        // back stack.
        finish();
    }
}
