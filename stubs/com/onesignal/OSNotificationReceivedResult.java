/*
 * Stand-in for a push that OneSignal received (com.onesignal 3.x; see NotificationExtenderService).
 */
package com.onesignal;

public class OSNotificationReceivedResult {
    public OSNotificationPayload payload = new OSNotificationPayload();
}
