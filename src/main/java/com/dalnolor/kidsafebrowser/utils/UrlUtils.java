package com.dalnolor.kidsafebrowser.utils;

/**
 * Helpers for the addresses the browser loads.
 */
public class UrlUtils {

    /**
     * True for pages of the device rather than of the web: about:, file: (the block page is loaded
     * at file:///android_asset/blocked/), data: and javascript: addresses.
     */
    public static boolean isLocal(String url) {
        return url.matches("(?is)(about|file|data|javascript):.*");
    }
}
