package com.dalnolor.kpsbcontrolpanel;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Contact screen: tells how to reach the makers; the address in the text opens the mail app.
 */
public class ContactActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_us);
    }
}
