package com.dalnolor.library.singlesignon;

/**
 * Single sign-on settings shared by its screens.
 */
public class SingleSignOn {
    /** The OAuth client id of the web service, the same as the string default_web_client_id. */
    public static final String WEB_CLIENT_ID = "kidsafebrowser-web-client.apps.googleusercontent.com";
}
