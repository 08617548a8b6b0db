/*
 * Stand-in for the content of a OneSignal push (com.onesignal 3.x; see
 * NotificationExtenderService): its text and its additional data, null when it has none.
 */
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public String body;
    public JSONObject additionalData;
}
