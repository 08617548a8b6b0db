package com.dalnolor.library.singlesignon;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the caller of SingleSignOnActivity asks of it, passed as the extra "extra_params".
 */
public class Params implements Parcelable {
    /** Back may leave the first screen while nobody is signed in. */
    public boolean cancelable;
    /** Offers "Google sign in" beside the email address. */
    public boolean showGoogle;
    /** A step shown after the sign-in instead of returning at once. */
    public String followUpKey;
    public String title;
    public int imageResId;
    /** Prefills the email form, which then offers signing in first. */
    public String existingEmailAddress;
    public String privacyPolicyURL;

    public Params() {
    }

    protected Params(Parcel in) {
        cancelable = in.readInt() != 0;
        showGoogle = in.readInt() != 0;
        followUpKey = in.readString();
        title = in.readString();
        imageResId = in.readInt();
        existingEmailAddress = in.readString();
        privacyPolicyURL = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(cancelable ? 1 : 0);
        dest.writeInt(showGoogle ? 1 : 0);
        dest.writeString(followUpKey);
        dest.writeString(title);
        dest.writeInt(imageResId);
        dest.writeString(existingEmailAddress);
        dest.writeString(privacyPolicyURL);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Params> CREATOR = new Creator<Params>() {
        @Override
        public Params createFromParcel(Parcel in) {
            return new Params(in);
        }

        @Override
        public Params[] newArray(int size) {
            return new Params[size];
        }
    };
}
