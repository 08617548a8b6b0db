/*
 * Stand-in for Firebase Authentication's signed-in user (com.google.firebase.auth, not served
 * here): an account of the on-device FirebaseAuth stand-in. Only the members the app calls.
 */
package com.google.firebase.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.List;

public class FirebaseUser implements Parcelable {
    private final String uid;
    private final String email;
    private final String providerId;
    private final long created;
    private final long lastSignIn;

    FirebaseUser(String uid, String email, String providerId, long created, long lastSignIn) {
        this.uid = uid;
        this.email = email;
        this.providerId = providerId;
        this.created = created;
        this.lastSignIn = lastSignIn;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** The stand-in's accounts have no display name. */
    public String getDisplayName() {
        return null;
    }

    /** One entry: "password" for an email account, "google.com" for a Google account. */
    public List<UserInfo> getProviderData() {
        return Collections.singletonList(() -> providerId);
    }

    public FirebaseUserMetadata getMetadata() {
        return new FirebaseUserMetadata(created, lastSignIn);
    }

    /** A fresh token naming the user and the time it was issued. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(uid + ":" + System.currentTimeMillis()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(email);
        dest.writeString(providerId);
        dest.writeLong(created);
        dest.writeLong(lastSignIn);
    }

    public static final Creator<FirebaseUser> CREATOR = new Creator<FirebaseUser>() {
        @Override
        public FirebaseUser createFromParcel(Parcel in) {
            return new FirebaseUser(in.readString(), in.readString(), in.readString(), in.readLong(), in.readLong());
        }

        @Override
        public FirebaseUser[] newArray(int size) {
            return new FirebaseUser[size];
        }
    };
}
