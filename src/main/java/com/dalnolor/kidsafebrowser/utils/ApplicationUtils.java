package com.dalnolor.kidsafebrowser.utils;

import android.content.Context;
import android.text.TextUtils;

import com.dalnolor.kidsafebrowser.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Pages the browser builds itself.
 */
public class ApplicationUtils {

    /**
     * The page shown instead of a blocked one: the raw block page with its style and the blocked
     * address. Its images load from file:///android_asset/blocked/.
     */
    public static String getBlockPage(Context context, String url) {
        return readRaw(context, R.raw.block)
                .replace("%STYLE%", readRaw(context, R.raw.block_style))
                .replace("%URL%", TextUtils.htmlEncode(url));
    }

    private static String readRaw(Context context, int id) {
        try (InputStream in = context.getResources().openRawResource(id);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            return "";
        }
    }
}
