package com.dalnolor.kpsbcontrolpanel;

import android.os.Bundle;

import java.io.Serializable;

/**
 * One entry of the settings grid or the control-panel dashboard.
 */
public class NavigatorModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public int iconResourceId;
    public String title;
    /** What the entry opens; Void.class marks a blank placeholder. */
    public Class<?> fragmentClass;
    public transient Bundle arguments;

    public NavigatorModel(int iconResourceId, String title, int unused, Class<?> fragmentClass) {
        this.iconResourceId = iconResourceId;
        this.title = title;
        this.fragmentClass = fragmentClass;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
