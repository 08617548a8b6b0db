package com.dalnolor.kidsafebrowser.utils;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kpsbcontrolpanel.Utility;

/**
 * Singleton that waits for the first started activity, then asks ProviderInstaller to install the
 * security provider and reacts to its result through the ProviderInstallListener methods.
 */
public class SecurityProviderInstaller implements ProviderInstaller.ProviderInstallListener{
    private static final String TAG="SecurityProviderInstaller";

    /**
     * Singleton instance of this class.
     */
    private static SecurityProviderInstaller INSTANCE = null;  
    /**
     * Global Application instance
     */
    private Application application;
    /**
     * Indicates whether the Google Play services patch has been performed on this app yet.
     */
    private boolean patched;

    /**
     * The Activity that is currently available for this application to use as a context. Once it
     * is destroyed, this will be nullified.
     */
    private Activity targetActivity;

    /**
     * An {@link Application.ActivityLifecycleCallbacks} implementation to use to update {@link
     * #targetActivity} and finish the patch.
     */
    private Application.ActivityLifecycleCallbacks callbacks;

    /**
     * Constructs an instance for the given {@link Application}.
     */
    private SecurityProviderInstaller(Application application)
    {
        this.application = application;
    }

    /**
     * Returns a singleton instance of this class after initializing it.
     */
    private static SecurityProviderInstaller getInstance(Application application)
    {
        // Not synchronized; only the first Application passed in is kept, and later arguments are
        // ignored.
        if (INSTANCE == null)
        {
            INSTANCE = new SecurityProviderInstaller(application);
        }
        return INSTANCE;
    }

    private void onProviderInstallerNotAvailable() {
        try {
            // Uses the Application context, so the message can be shown even when no activity is
            // held.
            Toast.makeText(application,                    R.string.provider_failed,
                    Toast.LENGTH_LONG).show();
            Utility.logErrorMsg("onProviderInstallerNotAvailable",TAG);
        } catch (Exception e) {
            // Keeps a failure to show the message from escaping into the caller's callback.
            Utility.logErrorMsg("onProviderInstallerNotAvailable",TAG,e);
          }
    }

    /**
     * Patches this {@link Application} to ensure that the latest security providers are provided
     * and available.
     */
    private void patch() {
        // patched turns true only in onProviderInstalled, so calls made before that point register
        // callbacks again, in place of the earlier ones.
        if (!patched)
        {
            if (callbacks != null)
            {
                application.unregisterActivityLifecycleCallbacks(callbacks);
            }
            callbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {
                    // Not needed here.
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    try {
                        // Only an activity started while none is held starts the install; the
                        // callbacks stay registered until onProviderInstalled, so onActivityDestroyed
                        // can drop the held activity.
                        if (targetActivity == null)
                        {
                            targetActivity = activity;
                            ProviderInstaller.installIfNeededAsync(targetActivity,
                                    SecurityProviderInstaller.this);
                        }
                    }
                    catch (Exception e)
                    {
                        Utility.logErrorMsg("Failed to patch","SecurityPatch",e);
                    }
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    // Not needed for this listener.
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    // Not needed for this listener.
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    // Not needed for this listener.
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                    // Not needed for this listener.
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    try {
                        // Calling equals on activity keeps this false while targetActivity is
                        // null.
                        if (activity.equals(targetActivity))
                        {
                            targetActivity = null;
                        }
                    }
                    catch (Exception e)
                    {
                        Utility.logErrorMsg("Failed to patch","SecurityPatch",e);
                    }
                }
            };
            application.registerActivityLifecycleCallbacks(callbacks);
        }
        else
        {
            Utility.logMsg("Already patched",TAG);
        }
    }

    /**
     * Patch the target {@link Application}.
     *
     * @param target the {@link Application} that needs the latest security provider to be loaded
     * into it.
     */
    public static void patchApplication(Application target)
    {
        getInstance(target).patch();
    }

    /**
     * Called when installing the security provider has failed. If the error can be resolved by the
     * user, an error dialog is requested; otherwise the provider is reported as unavailable.
     */
    @Override
    public void onProviderInstallFailed(int errorCode, Intent intent) {
        // Not available -- we'll try to request a dialog to be shown.
        try {
            // The resolution dialog needs an activity; without one the failure is only logged and
            // no message is shown to the user.
            if (targetActivity != null) {
                GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
                if (availability.isUserResolvableError(errorCode)) {
                    // Request code 1 identifies this dialog's result in targetActivity; cancelling
                    // it falls back to the unavailable message.
                    availability.showErrorDialogFragment(
                            targetActivity,
                            errorCode,
                            1,
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Dialog dismissed: report the provider as unavailable.
                                    onProviderInstallerNotAvailable();
                                }
                            });
                } else {
                    onProviderInstallerNotAvailable();
                }
            } else {
                Utility.logErrorMsg("onProviderInstallFailed but activity not available to recover",TAG);
            }
        } catch (Exception e) {
            Utility.logErrorMsg("onProviderInstallFailed ",TAG,e);
        }
    }

    /**
     * Called when the security provider has been installed successfully.
     */
    @Override
    public void onProviderInstalled() {
        try {
            // From now on patchApplication only logs "Already patched".
            patched = true;
            // Drop the activity reference once the install no longer needs it.
            targetActivity = null;
            if (callbacks != null)
            {
                application.unregisterActivityLifecycleCallbacks(callbacks);
            }
            Utility.logErrorMsg("Google Provider is available", TAG);
        } catch (Exception e) {
            Utility.logErrorMsg("onProviderInstalled ",TAG,e);
        }
    }

}
