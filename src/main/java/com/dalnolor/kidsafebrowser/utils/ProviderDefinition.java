/*
 * Names shared with two other packages: content-provider authorities, package names and intent
 * action strings, plus the column names and content URIs of the video and category tables served
 * under the first authority.
 */
package com.dalnolor.kidsafebrowser.utils;

import android.net.Uri;
import android.provider.BaseColumns;

public interface ProviderDefinition {
    String KVP_PROVIDER_NAME = "com.dalnolor.kidsvideoplayer.kidsvideoplayerprovider";
    String PACKAGE_NAME_KVP = "com.dalnolor.kidsvideoplayer";
    /**
     * Built by concatenation into one action string; the KP action below has only the package
     * prefix.
     */
    String SELECT_ACTION_KVP = "com.dalnolor." + "kidsvideoplayer" + ".aciton.SELECT_VIDEOS";
    String KP_PROVIDER_NAME = "com.dalnolor.kidsplace.kidsplaceprovider";
    String PACKAGE_NAME_KP = "com.dalnolor.kidsplace";
    String SELECT_ACTION_KP = "com.dalnolor." + "kidsplace";

    interface Videos extends BaseColumns{
        String MEDIA_ID = "media_id";
        String MEDIA_TYPE = "media_type";
        String PATH = "path";
        String DATE_MODIFIED = "date_modified";
        String CATEGORYID = "categoryId";
        String PLAYLISTID = "playlistId";
        String ACTIVE = "active";
        String DURATION = "duration";
        String TITLE = "title";
        String MEDIA_SIZE = "media_size";
        String THUMBNAIL_URL = "thumbnail_url";

        /**
         * Resolves to the /video path under that authority; Categories uses /category under the
         * same one.
         */
        Uri CONTENT_URI = Uri.parse("content://" + KVP_PROVIDER_NAME + "/video");
    }

    interface Categories extends BaseColumns{
        String NAME = "name";
        String USER_CREATED = "user_created";
        Uri CONTENT_URI = Uri.parse("content://" + KVP_PROVIDER_NAME + "/category");
    }
}
