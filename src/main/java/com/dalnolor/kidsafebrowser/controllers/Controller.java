package com.dalnolor.kidsafebrowser.controllers;

import android.app.Activity;

import com.dalnolor.kpsbcontrolpanel.validator.ValidationManager;

/**
 * What the browser's parts share: the licence reminder, which shows its dialog on the browser.
 */
public class Controller {

    private static final Controller INSTANCE = new Controller();

    private ValidationManager validationManager;

    public static Controller getInstance() {
        return INSTANCE;
    }

    /** The browser registers itself when it starts. */
    public void setMainActivity(Activity activity) {
        validationManager = new ValidationManager(activity);
    }

    public ValidationManager getValidationManager() {
        return validationManager;
    }
}
