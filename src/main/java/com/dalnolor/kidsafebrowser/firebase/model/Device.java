package com.dalnolor.kidsafebrowser.firebase.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalnolor.kpsbcontrolpanel.KPSBServerUtils;

/**
 * A device of the account, as KPFirebaseUser lists them.
 */
public class Device implements Parcelable {
    public String id;
    public String name;
    public String os;

    public static String computeDeviceId(Context context) {
        return KPSBServerUtils.computeDeviceId(context);
    }

    protected Device(Parcel in) {
        id = in.readString();
        name = in.readString();
        os = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(os);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
}
