package com.dalnolor.kpsbcontrolpanel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the account's devices: name (or the message of the placeholder row) and OS.
 */
public class DeviceAdapter extends ArrayAdapter<Device> {

    private final int layoutResourceId;

    public DeviceAdapter(Context context, int layoutResourceId, ArrayList<Device> devices) {
        super(context, layoutResourceId, devices);
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        Device device = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(device.name.isEmpty() ? device.id : device.name);
        ((TextView) row.findViewById(android.R.id.text2)).setText(device.os);
        return row;
    }
}
