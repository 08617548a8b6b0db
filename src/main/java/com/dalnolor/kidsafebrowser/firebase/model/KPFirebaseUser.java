/*
 * Models a signed-in Firebase user, with a name, an email and a device list, that can be passed in
 * a Parcel, and syncs account settings after sign-in. The Firebase-user constructor copies the
 * name and email and starts an empty device list. The Parcel constructor reads the fields in the
 * same order writeToParcel writes them. The static updateFirebaseUserSettings stores the user id,
 * email and password flag through Utility, then starts a license fetch and a token refresh in the
 * background.
 */
package com.dalnolor.kidsafebrowser.firebase.model;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Patterns;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.UserInfo;
import com.dalnolor.kpsbcontrolpanel.GetDalnolorTokenTask;
import com.dalnolor.kpsbcontrolpanel.GlobalDataHolder;
import com.dalnolor.kpsbcontrolpanel.Utility;
import com.dalnolor.library.licenses.License;
import com.dalnolor.library.licenses.LicenseFetcher;
import com.dalnolor.library.licenses.LicenseFetcherResponseCallBack;

import java.util.ArrayList;
import java.util.List;

@Keep
public class KPFirebaseUser implements Parcelable {
    private static final String TAG = "KPFirebaseUser";
    private String name;
    private String email;
    private List<Device> devices;

    /**
     * The device list starts empty, so getDevices returns a non-null list until setDevices
     * replaces it.
     */
    public KPFirebaseUser() {
        devices = new ArrayList<>();
    }

    public String getEmail() {
        return email;
    }

    /**
     * Returns the email when it matches the email address pattern, otherwise the display name. On any exception it
     * logs and returns whatever was set so far, possibly null.
     */
    public static String getEmail(FirebaseUser firebaseUser) {
        String retVal = null;
        try {
            retVal = firebaseUser.getEmail();
            // getEmail is read a second time here, and a null email makes the matcher throw, which
            // the catch turns into a null result. For example, an email of "abc" fails the
            // pattern, so the display name is returned.
            if (!Patterns.EMAIL_ADDRESS.matcher(firebaseUser.getEmail()).matches()) {
                retVal = firebaseUser.getDisplayName();
            }
        } catch (Exception e) {
            Utility.logErrorMsg("getEmail", "KPFirebaseUser", e);
        }
        return retVal;
    }

    public KPFirebaseUser(FirebaseUser firebaseUser) {
        this.name = firebaseUser.getDisplayName();
        // The email is copied as-is, unlike the static getEmail, which falls back to the display
        // name.
        this.email = firebaseUser.getEmail();
        devices = new ArrayList<>();
    }

    /**
     * Reads name, email and devices in exactly the order writeToParcel writes them; changing one
     * order without the other misreads the Parcel.
     */
    protected KPFirebaseUser(Parcel in) {
        name = in.readString();
        email = in.readString();
        // If devices was null when written, this yields null rather than an empty list.
        devices = in.createTypedArrayList(Device.CREATOR);
    }

    /**
     * Stores the user id and email and flags password authentication when any profile's provider is
     * "password". It then fetches the license and refreshes tokens asynchronously. Failures are
     * only logged.
     */
    public static void updateFirebaseUserSettings(final Context context, final FirebaseUser firebaseUser) {
        Utility.setKeyUserID(context, firebaseUser.getUid());
        // Stores the value chosen by the static getEmail, so the display name may be stored when
        // the account email is not an address.
        Utility.setKPSBEmail(context, KPFirebaseUser.getEmail(firebaseUser));
        // The flag is only ever set to true here; with no password provider, the stored value is
        // left unchanged.
        for (UserInfo profile : firebaseUser.getProviderData()) {
            if (profile.getProviderId().equals("password")) {
                Utility.setPasswordAuthenticationAvailable(context, true);
                break;
            }
        }
        try {
            // The license fetch runs only when deviceAPILevel is above 20, while the token refresh
            // below runs at any level.
            if (GlobalDataHolder.deviceAPILevel > 20) {
                // AsyncTask.execute runs the fetch on a background thread, and the callbacks
                // deliver the result later.
                AsyncTask.execute(() -> {
                    try {
                        LicenseFetcher.fetchSingleAppLicenses(Utility.getLicenseServerConfig(context), "kpsb", firebaseUser.getUid(), new LicenseFetcherResponseCallBack() {
                          @Override
                          public void onLicenseFetched(List<License> licenseData) {
                            // A null license list is ignored, which leaves the stored license
                            // details unchanged.
                            if (licenseData != null) {
                                try {
                                    Utility.setLicenseDetail(licenseData, context.getApplicationContext());
                                } catch (Exception e) {
                                    Utility.logErrorMsg("Failed to set license details", TAG, e);

                                }
                            }
                          }

                          @Override
                          public void onError(Exception exp) {
                              Utility.logErrorMsg("Failed to get license", TAG, exp);
                          }
                        });
                    } catch (Exception e) {
                        // Catches exceptions thrown while starting the fetch; errors reported
                        // later arrive through onError instead.
                        Utility.logErrorMsg("Failed to get license", TAG, e);

                    }
                });
            }
            try {
                // true forces a fresh token instead of a cached one. The Dalnolor token task
                // starts only after the Firebase token is stored.
                firebaseUser.getIdToken(true)
                        .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                            @Override
                            public void onComplete(Task<GetTokenResult> task) {
                                try {
                                    // task.getResult() throws if the token request failed, so a
                                    // failure lands in the catch and the Dalnolor token task never
                                    // starts.
                                    Utility.setFirebaseToken(context.getApplicationContext(), task.getResult().getToken());
                                    GetDalnolorTokenTask getDalnolorTokenTaskObj = new GetDalnolorTokenTask();
                                    getDalnolorTokenTaskObj.execute();
                                } catch (Exception e) {
                                    Utility.logErrorMsg("Error while communicating token", TAG, e);

                                }
                            }
                        });
            } catch (Exception e) {
                // Only a synchronous failure from getIdToken reaches this catch, and it is printed
                // rather than logged through Utility.
                e.printStackTrace();
            }
        } catch (Exception e) {
            // Reached when scheduling the license fetch throws, in which case the token refresh is
            // never requested.
            Utility.logErrorMsg("Failed to get license", TAG, e);

        }
    }

    /**
     * Parcelable needs this CREATOR to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<KPFirebaseUser> CREATOR = new Creator<KPFirebaseUser>() {
        @Override
        public KPFirebaseUser createFromParcel(Parcel in) {
            return new KPFirebaseUser(in);
        }

        @Override
        public KPFirebaseUser[] newArray(int size) {
            return new KPFirebaseUser[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public String getName() {
        return name;
    }

    /**
     * Replaces the list reference without copying; a null set here is written to the Parcel as a
     * null list.
     */
    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    @NonNull
    @Override
    public String toString() {
        return "KPFirebaseUser{" +
                "name='" + name + '\'' +
                ", email='" + email + '\'' +
                ", devices=" + devices +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(email);
        // writeTypedList writes each Device through its own writeToParcel, and this order must
        // match the Parcel constructor.
        dest.writeTypedList(devices);
    }
}
