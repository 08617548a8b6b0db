/*
 * Builds a grid layout from the device orientation: 3 columns in portrait, 5 in any other
 * orientation, with width set to -1.
 */
package com.dalnolor.kidsafebrowser.utils;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Class which contains page settings, number of columns etc.
 */
public class PageSettings {
    private static final int IMAGE_WIDTH = -1;
    private static final int NUM_COLUMNS_PORTRAIT = 3;
    private static final int NUM_COLUMNS_LANDSCAPE = 5;
    public int cols;
    public int rows;
    public int width;

    public static PageSettings getPageSettings(Context context) {
        PageSettings setting = new PageSettings();
        Configuration config = context.getResources().getConfiguration();
        if (config.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            setting.cols = NUM_COLUMNS_PORTRAIT;
        } else {
            setting.cols = NUM_COLUMNS_LANDSCAPE;
        }
        // rows is not assigned here, so it keeps its default of 0.
        setting.width = IMAGE_WIDTH;
        return setting;
    }
}
