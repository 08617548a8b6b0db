package com.dalnolor.kpsbcontrolpanel;

import android.app.Activity;

/**
 * The contact screen; the settings area gives it its content.
 */
public class ContactActivity extends Activity {
}
