/*
 * Keeps a map from a new tab's UUID to the TabDetail it was redirected from. The map is static, so
 * every instance made by getInstance shares the same entries, and the constructor creates it only
 * on first use. saveRedirection records a link, getParentTabId reads it back, and
 * clearRedirectionHistory empties it for all instances.
 */
package com.dalnolor.kpsbcontrolpanel.redirectionHandler;

import android.content.Context;

import com.dalnolor.kpsbcontrolpanel.Utility;

import java.util.HashMap;
import java.util.UUID;

public class RedirectionHistoryHelper {
    private Context context;
    private final static String TAG = RedirectionHistoryHelper.class.getSimpleName();
    private static HashMap<UUID, TabDetail> redirectionHistory;

    private RedirectionHistoryHelper(Context context) {
        this.context = context;
        if (redirectionHistory == null) redirectionHistory = new HashMap<>();
    }

    public static RedirectionHistoryHelper getInstance(Context context) {
        // Builds a new helper on each call; only the map is shared between them.
        return new RedirectionHistoryHelper(context);
    }

    public void clearRedirectionHistory() {
        redirectionHistory.clear();
    }

    public TabDetail getParentTabId(UUID newTabId) {
        TabDetail id = null;
        // An empty map and an unknown id both give null.
        if(redirectionHistory.size() > 0) {
            id = redirectionHistory.get(newTabId);
        }

        Utility.logMsg("getParentTabId: id: " + newTabId
                + " parentId: " + id, TAG);
        return id;
    }

    public HashMap<UUID, TabDetail> getRedirectionHistoryArray() {
        Utility.logMsg("getRedirectionHistoryArray: size: " + redirectionHistory.size(), TAG);
        return redirectionHistory;
    }

    public void saveRedirection(UUID newTabId, TabDetail baseTabId, String url) {
        Utility.logMsg("saveRedirection: newTabId: " + newTabId
                +" baseTabId: " + baseTabId
                +" url: "+url, TAG);

        redirectionHistory.put(newTabId, baseTabId);
    }
}
